/*
 * Base for movie handlers; apply fetches a movie's tag reader without using it, and every static
 * hook is empty.
 */
package org.lanreren.swf;

public abstract class MovieHandler {
    public final void apply(SwfMovie movie) {
        movie.getContents();
    }
    
    public static void onStart() {}
    
    public static void onEnd() {}
    
    private static void onError() {}
    
    public static void onProgress() {}
    
    public static void onFlush() {}
}
