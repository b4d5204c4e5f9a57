package remote

/**
 * AppComponent names the sign-in client under this name (AppModule provides it as AuthApiClient).
 */
typealias RemoteRepository = auth.AuthApiClient
