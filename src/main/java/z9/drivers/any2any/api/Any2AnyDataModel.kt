/*
 * Names the credential provider LEGIC_CONNECT for the API data model.
 */
package z9.drivers.any2any.api

const val LEGIC_CONNECT_CREDENTIAL_PROVIDER = "LEGIC_CONNECT"
