public final class GameFlow {
    /** The current screen; SceneRenderer.drawState and the input handlers switch on it. */
    static int state = 0;
}
