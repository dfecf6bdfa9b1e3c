package unnamed;

/** One unit of work of a command; checked exceptions leave it through DevicePlugin.rethrow. */
@FunctionalInterface
public interface Task {
    Object run();
}
