package u3;

/**
 * The provider a factory made by WebViewPigeonHandler.createFactory is built with.
 */
public interface h_2 {
}
