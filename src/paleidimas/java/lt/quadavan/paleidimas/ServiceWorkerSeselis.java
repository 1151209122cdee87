/*
 * Robolectric shadow that makes ServiceWorkerController.getInstance() hand back one static
 * Valdiklis instead of looking up a WebView provider. The controller stores whatever client
 * setServiceWorkerClient receives in a public field that tests can read, and reports null web
 * settings.
 */
package lt.quadavan.paleidimas;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Įrenginio dalis: Robolectric'e nėra WebView teikėjo, todėl ServiceWorkerController.getInstance() meta
 * klaidą. Šis šešėlis grąžina valdiklį, kuris tik laiko jam perduotą klientą.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerSeselis {

    public static final class Valdiklis extends ServiceWorkerController {
        /**
         * Volatile, so a client set on one thread is visible to a test reading it from another.
         */
        public volatile ServiceWorkerClient klientas;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            klientas = client;
        }
    }

    /**
     * A single instance returned by every getInstance call; a client stored here stays until the
     * next set replaces it.
     */
    public static final Valdiklis VALDIKLIS = new Valdiklis();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return VALDIKLIS;
    }
}
