/*
 * Stand-in for SQLCipher's native library (libsqlcipher.so), which cannot be loaded on this
 * machine. It is empty on purpose: the stand-in SupportOpenHelperFactory opens databases through
 * the framework SQLite helper, so nothing is called in here. It only lets AppModule's
 * System.loadLibrary("sqlcipher") succeed. Build: gcc -shared -fPIC -o libsqlcipher.so libsqlcipher.c
 * (build/android.sh does so) and put its folder on java.library.path (pom.xml does so).
 */
