/*
 * Connects the app to the gomvp data-source framework. provideRepository returns an
 * AssistantRepository, which supplies the Retrofit converter, a DefaultGoCache and request
 * threading. A caller fetches the repository, builds Retrofit through the converter, then hands an
 * Observable and Observer to loadDataFromRepository, which subscribes at once.
 */
package com.taldelor.assistant2.repository

import android.content.Context

import com.wookii.gomvp.cache.DefaultGoCache
import com.wookii.gomvp.respository.DataSourceInjection
import com.wookii.gomvp.respository.GoDataSource
import com.wookii.gomvp.utils.RetrofitConverter
import com.taldelor.assistant2.utils.LogUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RepositoryInjection:DataSourceInjection{

    override fun provideRepository(context: Context): GoDataSource {
        // Each call builds a new repository; as an inner class it keeps a reference to this
        // injection object.
        return AssistantRepository()
    }

    inner class AssistantRepository:GoDataSource{

        override fun <T> targetClazz(clazz: Class<T>?) {
            LogUtils.E("targetClazz:$clazz")
        }

        override fun onCreateRetrofitConverter(): RetrofitConverter {
            return AssistantRetrofitConverter()
        }

        override fun getGoCache(context: Context?): GoDataSource.GoCache<*, *> {
            return DefaultGoCache(context)
        }

        override fun <B> loadDataFromRepository(observable: Observable<B>, observer: Observer<in B>): GoDataSource {
            // Work is subscribed and disposed on the IO scheduler, while results reach the
            // observer on the Android main thread.
            observable.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer)
            // Returning the repository lets callers chain further calls.
            return this
        }
    }
}
