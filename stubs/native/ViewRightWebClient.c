/* A stand-in for the DRM client library that both main screens load: empty, so that System.loadLibrary succeeds. */
