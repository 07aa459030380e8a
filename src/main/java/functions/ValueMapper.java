package functions;

/** A function of one argument. */
public interface ValueMapper {
    Object apply(Object value);
}
