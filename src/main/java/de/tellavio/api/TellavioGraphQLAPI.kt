package de.tellavio.api

import com.apollographql.apollo3.api.Error
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.network.okHttpClient
import de.lorvenix.gba.GbaApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import com.apollographql.apollo3.ApolloClient
import kotlin.coroutines.CoroutineContext

/**
 * Each instance owns one Apollo client bound to the endpoint from the application.
 */
class TellavioGraphQLAPI(application: GbaApplication) {

    lateinit var apolloClient: ApolloClient

    private val processContext: CoroutineContext = Dispatchers.IO
    private val resultContext: CoroutineContext = Dispatchers.Main

    init {
        val client = OkHttpClient.Builder().build()

        apolloClient = ApolloClient.Builder()
                    .serverUrl(application.graphQLEndpointURL)
            .okHttpClient(client)
            .build()
    }

    /*
         * Executes given query and listens to results through provided listener.
         *
         * @param jwt       - token sent as bearer authorization
         * @param query     - query to be executed
         * @param listener  - listener to communicate execution results
         * @param <Q>       - query type
         */
    fun <Q : Query.Data> executeQuery(jwt: String, query: Query<Q>,
                                      listener: QueryApolloResponseListener<Q>) {
        // Runs on the IO dispatcher, so listener methods are called on a background thread, not
        // the main thread.
        CoroutineScope (processContext).launch {
            try {
                // each call carries its own token
                val response = apolloClient
                    .query(query)
                    .addHttpHeader("Authorization", "Bearer $jwt")
                    .execute()

                // Any non-null data counts as success. Errors returned alongside the data are not
                // passed on.
                if (response.data != null && response.data != null) {
                    listener.onSuccess(response.data!!)
                } else {
                    // The listener gets an empty list when the server sent neither data nor
                    // errors.
                    listener.onFailure(response.errors ?: listOf())
                }
            } catch (e: Throwable) {
                // Any thrown exception, network failures included, is reported as a single Error
                // carrying the exception message.
                listener.onFailure(listOf(Error(e.message ?: e.toString(), null, null, null, null)))
            }
        }
    }

    /** Executes provided mutation and listens to results through provided listener.
     * @param jwt               - token sent as bearer authorization
     * @param mutation          - mutation to be executed
     * @param listener          - listener to communicate mutation results
     * <M> - mutation type
     */
    fun <M : Mutation.Data> executeMutation(jwt: String, mutation: Mutation<M>,
                                            listener: MutationApolloResponseListener<M>) {
        CoroutineScope (processContext).launch {
            try {
            val response = apolloClient
                .mutation(mutation)
                .addHttpHeader("Authorization", "Bearer $jwt")
                .execute()

            if (response.data != null && response.data != null) {
                listener.onSuccess(response.data!!)
            } else {
                listener.onFailure(response.errors ?: listOf())
            }
            } catch (e: Throwable) {
                // as for queries: a thrown failure (network included) is reported, not left to crash the IO thread
                listener.onFailure(listOf(Error(e.message ?: e.toString(), null, null, null, null)))
            }
        }
    }

    /**
     * Type parametrized listener to handle queries' execution events
     */
    interface QueryApolloResponseListener<T : Query.Data> {
        /**
         * Called only with non-null data.
         */
        fun onSuccess(data: T)
        fun onFailure(error: List<Error>)
    }

    /**
     * Type parametrized listener to handle mutations' execution events
     */
    interface MutationApolloResponseListener<T : Mutation.Data> {
        fun onSuccess(data: T)
        fun onFailure(error: List<Error>)
    }

}
