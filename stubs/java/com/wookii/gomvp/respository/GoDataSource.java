/* Stand-in for GoMVP's repository type and its cache. */
package com.wookii.gomvp.respository;

import android.content.Context;

import com.wookii.gomvp.utils.RetrofitConverter;

import io.reactivex.Observable;
import io.reactivex.Observer;

public interface GoDataSource {
    <T> void targetClazz(Class<T> clazz);

    RetrofitConverter onCreateRetrofitConverter();

    GoCache<?, ?> getGoCache(Context context);

    <B> GoDataSource loadDataFromRepository(Observable<B> observable, Observer<? super B> observer);

    interface GoCache<K, V> {
        void onAdd(String key, String value);

        String onQuery(String key);

        void onRemove(String key);
    }
}
