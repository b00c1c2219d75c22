/*
 * Static logging facade that passes each debug, info, warn or throwable call on to every LogSink
 * in the sinks array, in array order. The array starts empty, so calls do nothing until code in
 * this package assigns sinks a non-empty array.
 */
package app.log;

public final class Logger {
    /**
     * Volatile and replaced as a whole. Each forwarding method reads it once into a local, so a
     * loop finishes over the array it began with.
     */
    static volatile LogSink[] sinks;
    private static final LogSink proxy = new LogSink() {
        @Override public void debug(String format, Object... args) {
            LogSink[] sinks = Logger.sinks;
            for (int i = 0, size = sinks.length; i < size; i++) {
                sinks[i].debug(format, args);
            }
        }
        @Override public void logThrowable(Throwable e) {
            LogSink[] sinks = Logger.sinks;
            for (int i = 0, size = sinks.length; i < size; i++) {
                sinks[i].logThrowable(e);
            }
        }
        @Override public void info(String format, Object... args) {
            LogSink[] sinks = Logger.sinks;
            for (int i = 0, size = sinks.length; i < size; i++) {
                sinks[i].info(format, args);
            }
        }
        @Override public void warn(String format, Object... args) {
            LogSink[] sinks = Logger.sinks;
            for (int i = 0, size = sinks.length; i < size; i++) {
                sinks[i].warn(format, args);
            }
        }
    };
    public static void debug(String format, Object... args) {proxy.debug(format, args);}
    public static void logThrowable(Throwable e) {proxy.logThrowable(e);}
    public static void info(String format, Object... args) {proxy.info(format, args);}
    public static void warn(String format, Object... args) {proxy.warn(format, args);}

    private static final LogSink[] EMPTY = new LogSink[0];

    static {
        // Runs after EMPTY is set because static initializers execute in text order; until this
        // line runs, sinks is null.
        sinks = EMPTY;
    }

    public abstract static class LogSink {
        public LogSink() {
        }

        public abstract void debug(String format, Object... args);
        public abstract void logThrowable(Throwable e);
        public abstract void info(String format, Object... args);
        public abstract void warn(String format, Object... args);
    }
}
