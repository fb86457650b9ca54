package z9.util

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

object SSLUtil {
    /**
     * Accepts every certificate; only for hosts whose certificate cannot be checked, such as
     * localhost.
     */
    fun createTrustAllCertsTrustManager(): X509TrustManager = object : X509TrustManager {
        // Returning without throwing is how an X509TrustManager accepts a chain.
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
