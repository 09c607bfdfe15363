/*
 * Stand-in for abvomo.dll, the media library that the real call library depends on. CallManager
 * loads it before abUserAgent.dll and calls nothing in it; the stand-in call library
 * (abuseragent.c) needs nothing from it either.
 */
const char *abvomo_version(void)
{
    return "abvomo stand-in";
}
