/* Stand-in for GoMVP's PresenterAdapter: one request of a presenter and how its result is read. */
package com.wookii.gomvp.adapter;

import android.content.Context;
import android.util.Pair;

import com.wookii.gomvp.base.LifecyclePresenter;
import com.wookii.gomvp.utils.RetrofitConverter;

import io.reactivex.Observable;

public abstract class PresenterAdapter {
    protected LifecyclePresenter<?> presenter;

    public void setPresenter(LifecyclePresenter<?> presenter) {
        this.presenter = presenter;
    }

    /** Null when the adapter has already reported an error through the presenter. */
    public abstract Observable<?> onCreateObservable(Context context, RetrofitConverter retrofitConverter);

    public abstract Class<?> targetBeanType();

    /** The result's field name and the text it holds on success. */
    public abstract Pair<String, String> onSuccessCodePair();

    /** The result's field that holds the error message. */
    public abstract String onErrorMessageKey();

    public abstract String action();
}
