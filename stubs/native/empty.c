/* Stand-in for libVLC's native libraries (libc++_shared, libvlc, libvlcjni): the build compiles this
 * empty file into each of them so that System.loadLibrary finds them; it holds no code. */
