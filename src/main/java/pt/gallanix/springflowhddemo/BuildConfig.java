package pt.gallanix.springflowhddemo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
