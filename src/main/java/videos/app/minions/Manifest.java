package videos.app.minions;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Must match the permission name declared in the app manifest exactly.
         */
        public static final String C2D_MESSAGE="videos.app.minions.permission.C2D_MESSAGE";
    }
}
