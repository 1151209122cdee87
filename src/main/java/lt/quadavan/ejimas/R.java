package lt.quadavan.ejimas;

/**
 * Android'o resursų identifikatoriai (sugeneruota AAPT).
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int ejimas_baigti = 0x7f0e0038;
        public static int ejimas_bandymas = 0x7f0e0039;
        public static int ejimas_irasoma = 0x7f0e003a;
        public static int ejimas_kanalas = 0x7f0e003b;
        public static int ejimas_laukiama_gps = 0x7f0e003c;
        public static int ejimas_pranesimas = 0x7f0e003d;
    }
}
