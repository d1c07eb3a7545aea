package com.sytera.battleroyalerun.resources;

public final class R
{
    private R()
    {
    }

    public static final class drawable
    {
        private drawable()
        {
        }

        public static final int app_icon = 0x7f070058;
    }

    public static final class string
    {
        private string()
        {
        }

        public static final int google_play_app_id = 0x7f0e0064;

    }
}
