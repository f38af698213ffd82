/*
 * Wires the app's data layer by hand: it opens the Room-style database, builds the network client
 * and mappers, and feeds them into one remote and one local data source. Three public repositories
 * are then built on top of those shared sources. Fields are initialised top to bottom when the
 * container is constructed, and the construction of remoteDataSource forces the lazy Retrofit
 * service to be built at that moment. The base URL comes from a JVM system property, with a fixed
 * fallback when the property is unset.
 */
package app.di

import android.app.Application
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import tech.pelvalix.data.db.LocalDataSource
import tech.pelvalix.data.db.OperationsDatabase
import tech.pelvalix.data.mapper.CheckEntityMapper
import tech.pelvalix.data.mapper.CheckMapper
import tech.pelvalix.data.mapper.DeviceEntityMapper
import tech.pelvalix.data.mapper.RegisterRequestMapper
import tech.pelvalix.data.network.ApiService
import tech.pelvalix.data.network.NetworkUtils
import tech.pelvalix.data.network.RemoteDataSource
import tech.pelvalix.data.repository.DefaultCheckRepository
import tech.pelvalix.data.repository.DefaultDeviceRepository
import tech.pelvalix.data.repository.DefaultOperationRepository

/**
 * The container containing the project wide services
 *
 */
class ServiceContainer(application: Application) {
   /**
    * The lazy block reads httpClientLazy, which is declared below it. This only works because the
    * block first runs when remoteDataSource is initialised, after httpClientLazy exists.
    */
   private val apiServiceLazy = lazy {

        Retrofit.Builder()
                .baseUrl(System.getProperty("pelvalix.baseUrl", "http://203.0.113.10/device/"))
                .client(httpClientLazy.value)
                .addConverterFactory(MoshiConverterFactory.create())
                .build().create(ApiService::class.java)
    }

    /**
     * Must stay declared above remoteDataSource. Otherwise the field is still null when the
     * Retrofit block runs during construction.
     */
    private val httpClientLazy = lazy {
        OkHttpClient.Builder()
                .build()
    }

    private val database: OperationsDatabase = OperationsDatabase.getDatabase(application)
    private val networkUtils: NetworkUtils = NetworkUtils(application)

    // Initialize mappers
    private val checkMapper = CheckMapper()
    private val checkEntityMapper = CheckEntityMapper()
    private val deviceEntityMapper = DeviceEntityMapper()
    private val registerRequestMapper = RegisterRequestMapper()
    //service container for data layer
    private val remoteDataSource=RemoteDataSource(
            getApiService(),
            networkUtils,
            checkMapper,
            registerRequestMapper
    )
    private val localDataSource=LocalDataSource(
                database.checksDao(),
                database.operationsDao(),
                database.operationWithChecks(),
                database.deviceDao(),
                deviceEntityMapper,
                 checkEntityMapper

        )
    /**
     * The check and device repositories share the same remote and local source instances. The
     * operation repository gets only local data.
     */
    val checkRepository=DefaultCheckRepository(remoteDataSource,localDataSource)
    val deviceRepository=DefaultDeviceRepository(remoteDataSource,localDataSource)
    val operationRepository=DefaultOperationRepository(localDataSource)




    private fun getApiService(): ApiService {
        return apiServiceLazy.value
    }


}
