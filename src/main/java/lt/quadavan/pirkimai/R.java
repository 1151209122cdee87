package lt.quadavan.pirkimai;

/**
 * Android'o resursų identifikatoriai (sugeneruota AAPT).
 */
public final class R {
    private R() {}
}
