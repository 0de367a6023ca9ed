/*
 * Defines the SQLite table and column names for the library's tables as string constants, one
 * nested class per table. Each nested class gives the table name in TABLE, one constant per
 * column, and a COLS array that callers pass as a query projection. The same Java constant name
 * can map to different column strings in different tables, so a column constant must come from the
 * class of the table being queried. TransferProvider builds every query and write on the
 * TransferTask table from TRANSFERTASK.
 */
package com.altarel.rpplayer.library.provider;

public class TableSchema {
    /**
     * Any nested class that declares a member with the same name hides these private values, so
     * each COLS array below uses its own class's strings; for example CLOUD.COLS contains
     * "DURATION", not "_DURATION".
     */
    private static final String CREATE_DATE = "_CREATE_DATE";
    private static final String DURATION = "_DURATION";
    private static final String EXTID = "EXTID";
    private static final String ID = "_ID";
    private static final String MIME_TYPE = "_MIME_TYPE";
    private static final String NAME = "_NAME";
    private static final String PATH = "_PATH";
    private static final String SIZE = "SIZE";
    private static final String THUMBNAIL = "_THUMBNAIL";
    private static final String UPDATE_DATE = "_UPDATE_DATE";

    /**
     * Columns of the "Cloud" table. Its date and duration columns have no leading underscore, so
     * CLOUD.CREATE_DATE is "CREATE_DATE" while VIDEO.CREATE_DATE is "_CREATE_DATE".
     */
    public static class CLOUD {
        public static final String TABLE = "Cloud";

        public static final String FILE_SIZE = "FILE_SIZE";
        public static final String FILE_FORMAT = "FILE_FORMAT";
        public static final String STATUS = "STATUS";
        public static final String TYPE = "TYPE";
        public static final String FILE_NAME = "FILE_NAME";

        public static final String ID = "_ID";
        public static final String TITLE = "TITLE";
        public static final String HEIGHT = "HEIGHT";
        public static final String WIDTH = "WIDTH";
        public static final String BITRATE = "BITRATE";
        public static final String ROTATION = "ROTATION";
        public static final String DURATION = "DURATION";
        public static final String VIDEO_FORMAT = "VIDEO_FORMAT";
        public static final String AUDIO_FORMAT = "AUDIO_FORMAT";

        public static final String DEVICE_TYPE = "DEVICE_TYPE";
        public static final String MEDIA_ID = "MEDIA_ID";
        public static final String MEDIA_TYPE = "MEDIA_TYPE";
        public static final String RESUME_OFFSET = "RESUME_OFFSET";
        public static final String MEDIA_OWNER_ID = "MEDIA_OWNER_ID";
        public static final String DEFAULT_VIDEO = "DEFAULT_VIDEO";
        public static final String ACCESS_DATE = "ACCESS_DATE";
        public static final String ADD_DATE = "ADD_DATE";
        public static final String CREATE_DATE = "CREATE_DATE";
        public static final String MOD_DATE = "MOD_DATE";
        public static final String DISPLAY_CREATE_DATE = "DISPLAY_CREATE_DATE";
        public static final String DISPLAY_CREATE_DATE_SCORE = "DISPLAY_CREATE_DATE_SCORE";
        public static final String IMAGE_BASE_PATH = "IMAGE_BASE_PATH";
        public static final String IMAGE_FILES = "IMAGE_FILES";
        public static final String IMAGE_OVERLAY_FILES = "IMAGE_OVERLAY_FILES";
        public static final String IMAGE_URL = "IMAGE_URL";

        /**
         * SOURCE and SOURCE_ID are declared here but are not listed in COLS, so a query that
         * projects CLOUD.COLS returns no such columns.
         */
        public static final String SOURCE = "SOURCE";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String FAVORITE_VIDEO = "FAVORITE_VIDEO";
        public static final String USER_ID = "USER_ID";

        /**
         * When COLS is the projection, an entry's position in the array is its column index in the
         * returned cursor: ID is 0, TITLE is 1 and FILE_NAME is 2. Reordering or inserting entries
         * shifts the index of every column after them.
         */
        public static final String COLS[] = {ID, TITLE, FILE_NAME, FILE_SIZE, FILE_FORMAT, STATUS, TYPE, HEIGHT, WIDTH, BITRATE ,ROTATION,
                DURATION, VIDEO_FORMAT, AUDIO_FORMAT, DEVICE_TYPE, MEDIA_ID, MEDIA_TYPE, RESUME_OFFSET, MEDIA_OWNER_ID,
                DEFAULT_VIDEO, ACCESS_DATE, ADD_DATE, CREATE_DATE, MOD_DATE, DISPLAY_CREATE_DATE, DISPLAY_CREATE_DATE_SCORE,
                IMAGE_BASE_PATH, IMAGE_FILES, IMAGE_URL, IMAGE_OVERLAY_FILES, FAVORITE_VIDEO, USER_ID};
    }

    /**
     * Columns of the "PC" table. Alongside fields shared with CLOUD it has FILE_PATH,
     * IS_ACCESSIBLE, INSTANCE_ID and an unprefixed "MIME_TYPE", unlike VIDEO's "_MIME_TYPE".
     */
    public static class PC {
        public static final String TABLE = "PC";

        public static final String FILE_SIZE = "FILE_SIZE";
        public static final String FILE_FORMAT = "FILE_FORMAT";
        public static final String FILE_PATH = "FILE_PATH";
        public static final String FILE_NAME = "FILE_NAME";

        public static final String ID = "_ID";
        public static final String USER_ID = "USER_ID";
        public static final String INSTANCE_ID = "INSTANCE_ID";
        public static final String TITLE = "TITLE";
        public static final String HEIGHT = "HEIGHT";
        public static final String WIDTH = "WIDTH";
        public static final String BITRATE = "BITRATE";
        public static final String ROTATION = "ROTATION";
        public static final String DURATION = "DURATION";
        public static final String VIDEO_FORMAT = "VIDEO_FORMAT";
        public static final String AUDIO_FORMAT = "AUDIO_FORMAT";

        public static final String MEDIA_ID = "MEDIA_ID";
        public static final String MEDIA_TYPE = "MEDIA_TYPE";
        public static final String ADD_DATE = "ADD_DATE";
        public static final String CREATE_DATE = "CREATE_DATE";
        public static final String MOD_DATE = "MOD_DATE";
        public static final String DISPLAY_CREATE_DATE = "DISPLAY_CREATE_DATE";
        public static final String DISPLAY_CREATE_DATE_SCORE = "DISPLAY_CREATE_DATE_SCORE";
        public static final String IMAGE_URL = "IMAGE_URL";
        public static final String IS_ACCESSIBLE = "IS_ACCESSIBLE";

        public static final String SOURCE = "SOURCE";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String FAVORITE_VIDEO = "FAVORITE_VIDEO";
        public static final String MIME_TYPE = "MIME_TYPE";

        /**
         * Every column constant declared in PC appears here, 28 in all, though not in declaration
         * order; FILE_PATH is at index 5 and INSTANCE_ID at index 27.
         */
        public static final String COLS[] = {ID, TITLE, FILE_NAME, FILE_SIZE, FILE_FORMAT, FILE_PATH, HEIGHT, WIDTH, BITRATE ,ROTATION,
                DURATION, VIDEO_FORMAT, AUDIO_FORMAT, MEDIA_TYPE, ADD_DATE, CREATE_DATE, MOD_DATE, DISPLAY_CREATE_DATE, IS_ACCESSIBLE
                , SOURCE, SOURCE_ID, MIME_TYPE, MEDIA_ID, DISPLAY_CREATE_DATE_SCORE, IMAGE_URL, FAVORITE_VIDEO, USER_ID, INSTANCE_ID};
    }

    /**
     * Columns of the "Video" table. Where its names match the outer private constants, the strings
     * match too, including the leading underscores.
     */
    public static class VIDEO {
        public static final String TABLE = "Video";

        public static final String ID = "_ID";
        public static final String EXTID = "EXTID";
        public static final String NAME = "_NAME";
        public static final String PATH = "_PATH";
        public static final String DURATION = "_DURATION";
        public static final String SIZE = "SIZE";
        public static final String THUMBNAIL = "_THUMBNAIL";
        public static final String MIME_TYPE = "_MIME_TYPE";
        public static final String WIDTH = "WIDTH";
        public static final String HEIGHT = "HEIGHT";

        public static final String LAST_PLAYED = "LAST_PLAYED";
        public static final String RESUME_OFFSET = "RESUME_OFFSET";
        public static final String CREATE_DATE = "_CREATE_DATE";
        public static final String UPDATE_DATE = "_UPDATE_DATE";
        /**
         * SOURCE and SOURCE_ID are lowercase here, while CLOUD and PC use uppercase; SQLite treats
         * column names case-insensitively, so only the table being addressed matters.
         */
        public static final String SOURCE = "source";
        public static final String SOURCE_ID = "source_id";

        public static final String COLS[] = {ID, EXTID, NAME, PATH, DURATION, SIZE, THUMBNAIL, MIME_TYPE,
                WIDTH, HEIGHT, LAST_PLAYED, RESUME_OFFSET, CREATE_DATE, UPDATE_DATE, SOURCE, SOURCE_ID};
    }

    /**
     * Columns of the "Audio" table. It uses the same underscore-prefixed names as VIDEO, adds
     * _ALBUM and _ARTIST, and has no size, playback-position or source columns.
     */
    public static class AUDIO {
        public static final String TABLE = "Audio";

        public static final String ID = "_ID";
        public static final String EXTID = "EXTID";
        public static final String NAME = "_NAME";
        public static final String PATH = "_PATH";
        public static final String DURATION = "_DURATION";
        public static final String SIZE = "SIZE";
        public static final String ALBUM = "_ALBUM";
        public static final String ARTIST = "_ARTIST";
        public static final String THUMBNAIL = "_THUMBNAIL";
        public static final String MIME_TYPE = "_MIME_TYPE";
        public static final String CREATE_DATE = "_CREATE_DATE";
        public static final String UPDATE_DATE = "_UPDATE_DATE";

        public static final String COLS[] = {ID, EXTID, NAME, PATH, DURATION, SIZE, ALBUM, ARTIST, THUMBNAIL, MIME_TYPE,
                CREATE_DATE, UPDATE_DATE};
    }

    /**
     * Columns of the "PCDevice" table. It mixes lowercase snake_case names with the uppercase _ID
     * and date columns that the other tables share.
     */
    public static class PCDEVICE {
        public static final String TABLE = "PCDevice";

        public static final String INSTANCE_ID = "instance_id";
        public static final String INSTANCE_NAME = "instance_name";
        public static final String VERSION = "version";
        public static final String BASE_URL = "base_url";
        public static final String IS_ACTIVE = "is_active";
        public static final String INTERIP = "internal_IP";
        /**
         * INTERIP and EXTERIP map to "internal_IP" and "external_IP", so the constant names do not
         * spell out the column strings.
         */
        public static final String EXTERIP = "external_IP";

        public static final String ID = "_ID";
        public static final String CREATE_DATE = "_CREATE_DATE";
        public static final String UPDATE_DATE = "_UPDATE_DATE";

        public static final String COLS[] = {ID, INSTANCE_ID, INSTANCE_NAME, VERSION, BASE_URL, IS_ACTIVE,
                INTERIP, EXTERIP, CREATE_DATE, UPDATE_DATE};
    }

    public static class DOWNLOADMEDIAINFO {
        public static final String TABLE = "DownloadMediaInfo";

        /**
         * The constant SOURCE holds the column name "source_id", whereas VIDEO.SOURCE is "source";
         * code that writes this table must use this constant, not one from another table.
         */
        public static final String SOURCE = "source_id";
        public static final String MIID = "mi_id";
        public static final String MEDIAID = "media_id";
        public static final String MEDIAOWNERID = "mediaowner_id";
        public static final String ASSETID = "asset_id";
        public static final String INSTANCE_ID = "instance_id";
        public static final String INSTANCE_NAME = "instance_name";
        public static final String MITITLE = "mi_title";
        public static final String MIURL = "mi_url";
        public static final String MISTATUS = "mi_status";
        public static final String MIQUALITY = "mi_quality";
        public static final String TASK_ID = "task_id";

        public static final String ID = "_ID";
        public static final String CREATE_DATE = "_CREATE_DATE";
        public static final String UPDATE_DATE = "_UPDATE_DATE";

        /**
         * TASK_ID is last in COLS, so its cursor index is 14 when this array is the projection.
         */
        public static final String COLS[] = {ID, SOURCE, MIID, MEDIAID, MEDIAOWNERID, ASSETID, INSTANCE_ID, INSTANCE_NAME, MITITLE,
                MIURL, MISTATUS, MIQUALITY, CREATE_DATE, UPDATE_DATE, TASK_ID};
    }

    /**
     * Columns of the "Playlist" table. Every column, including _TYPE, _CLIPS and _LENGTH, carries
     * a leading underscore.
     */
    public static class PLAYLIST {
        public static final String TABLE = "Playlist";

        public static final String ID = "_ID";
        public static final String NAME = "_NAME";
        public static final String TYPE = "_TYPE";
        public static final String CLIPS = "_CLIPS";
        public static final String LENGTH = "_LENGTH";
        public static final String CREATE_DATE = "_CREATE_DATE";
        public static final String UPDATE_DATE = "_UPDATE_DATE";

        public static final String COLS[] = {ID, NAME, TYPE, CLIPS, LENGTH, CREATE_DATE, UPDATE_DATE};
    }

    /**
     * Each row holds a _PLAYLISTID value and a _MEDIAID value next to its own _ID. COLS has only
     * these three columns.
     */
    public static class PLAYLISTITEM {
        public static final String TABLE = "PlaylistItem";

        public static final String ID = "_ID";
        public static final String PLAYLISTID = "_PLAYLISTID";
        public static final String MEDIAID = "_MEDIAID";

        public static final String COLS[] = {ID, PLAYLISTID, MEDIAID};
    }

    /**
     * Columns of the "Favorite" table. TYPE and SOURCE_ID have no underscore, while ID and the
     * date columns do.
     */
    public static class FAVORITE {
        public static final String TABLE = "Favorite";

        public static final String ID = "_ID";
        public static final String TYPE = "TYPE";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String DEVICE_ID = "DEVICE_ID";

        public static final String CREATE_DATE = "_CREATE_DATE";
        public static final String UPDATE_DATE = "_UPDATE_DATE";

        public static final String COLS[] = {ID, TYPE, SOURCE_ID, DEVICE_ID, CREATE_DATE, UPDATE_DATE};
    }

    // transfer task
    public static class TRANSFERTASK {
        /**
         * Read and written only through TransferProvider in the shown code. TYPE holds
         * TransferProvider.TRANSFER_DOWNLOAD (1) or TRANSFER_UPLOAD (2). With COLS as the
         * projection, the cursor indexes are ID 0, TYPE 1, STATUS 2, DEVICE 3, URI 4 and TID 5.
         */
        public static final String TABLE = "TransferTask";

        public static final String ID = "_ID";
        public static final String TYPE = "TYPE";
        public static final String STATUS = "STATUS";
        public static final String DEVICE = "DEVICE";
        public static final String URI = "URI";
        public static final String TID = "TID";

        public static final String COLS[] = {ID, TYPE, STATUS, DEVICE, URI, TID};
    }

}
