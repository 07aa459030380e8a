package v3;

/**
 * What WebViewPigeonHandler.createFactory returns: a factory holding a context and a provider.
 */
public interface a_2 {
}
