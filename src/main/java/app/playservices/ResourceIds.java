/*
 * Exposes one fixed integer resource id as a constant.
 */
package app.playservices;

public final class ResourceIds {
    public static final int GOOGLE_PLAY_SERVICES_RES_ID;

    static {
        GOOGLE_PLAY_SERVICES_RES_ID = 2131689516;
    }
}
