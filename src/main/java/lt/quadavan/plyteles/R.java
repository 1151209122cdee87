package lt.quadavan.plyteles;

/**
 * Android'o resursų identifikatoriai (sugeneruota AAPT).
 */
public final class R {
    private R() {}
}
