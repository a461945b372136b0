package com.renratix.conf;

public interface Project {

    // proxy
    boolean USE_PROXY = false;
    String PROXY_HOST = "192.168.1.37";
    int PROXY_PORT = 8888;

    // for logs
    String LOG_TAG = "RenraTix";
    String METRICS_LOG_TAG = LOG_TAG + "-Metrics";

    // image cache
    int MAX_DISK_CACHE_SIZE = 512 * 1024 * 1024; // 512 MB

    // limit
    int OPEN_WEATHER_MAX_DAY_FORECAST = 5;
    int OPEN_WEATHER_DATA_REFRESH_LIMIT = 1;
    int OPEN_WEATHER_DATA_VALIDITY = 48; // two days in hours

    // Durations
    int DURATION_AUTO_RESTORE_UPLOAD = 5 * 1000; // 5s
    int DURATION_AUTO_SAVE = 40 * 1000; // 40s
    int DURATION_SPLASH_SCREEN = 1500;

    // some default values
    int DEFAULT_ZOOM_LEVEL = 10;
    int SELECTED_POSITION_ZOOM_LEVEL = 6;

    // to select which pictures we keep based on their size
    int PHOTO_RESIZED_SIZE = 2500;
    int PHOTO_MIN_AVATAR_SIZE = 400;
    int PHOTO_MIN_TRIP_COVER_WIDTH = 2000;
    int PHOTO_MIN_TRIP_COVER_HEIGHT = 600;
    int PHOTO_MIN_TRIP_VIGNETTE_SIZE = 1000;
    // quality applied on compression
    int PHOTO_COMPRESSION_QUALITY = 90;

    // default server value
    int DEFAULT_TITLE_SIZE_MAX = 50;
    int DEFAULT_LOGIN_SIZE_MIN = 1;
    int DEFAULT_LOGIN_SIZE_MAX = 1000;
    int DEFAULT_PASSWORD_SIZE_MIN = 1;
    int DEFAULT_CAPTION_LIMIT = 130;
    int DEFAULT_MEDIA_TITLE_LIMIT = 80;

    String PLAY_STORE_APP_URL = "market://details?id=com.renratix";
}
