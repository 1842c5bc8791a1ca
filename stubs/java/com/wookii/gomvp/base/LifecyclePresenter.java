/*
 * Stand-in for GoMVP's presenter: runs an adapter's request through the repository and hands the
 * result to the target's @GoBack method, or the error message to its @GoError method.
 */
package com.wookii.gomvp.base;

import android.content.Context;
import android.util.Pair;

import com.wookii.gomvp.adapter.PresenterAdapter;
import com.wookii.gomvp.annotation.GoBack;
import com.wookii.gomvp.annotation.GoError;
import com.wookii.gomvp.respository.GoDataSource;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LifecyclePresenter<T> {
    private final T target;
    private final GoDataSource repository;
    private final Context context;

    public LifecyclePresenter(T target, GoDataSource repository, Context context) {
        this.target = target;
        this.repository = repository;
        this.context = context;
    }

    public GoDataSource onModel() {
        return repository;
    }

    @SuppressWarnings("unchecked")
    public void execute(final PresenterAdapter adapter) {
        adapter.setPresenter(this);
        Observable<Object> observable = (Observable<Object>) adapter.onCreateObservable(context,
                repository.onCreateRetrofitConverter());
        if (observable == null) {
            return;
        }
        repository.targetClazz(adapter.targetBeanType());
        repository.loadDataFromRepository(observable, new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object result) {
                deliver(adapter, result);
            }

            @Override
            public void onError(Throwable e) {
                LifecyclePresenter.this.onError(e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public void onError(Throwable throwable) {
        invoke(GoError.class, String.class, throwable.getMessage());
    }

    private void deliver(PresenterAdapter adapter, Object result) {
        Pair<String, String> success = adapter.onSuccessCodePair();
        if (success == null || success.second.equals(String.valueOf(fieldValue(result, success.first)))) {
            invoke(GoBack.class, adapter.targetBeanType(), result);
        } else {
            invoke(GoError.class, String.class, String.valueOf(fieldValue(result, adapter.onErrorMessageKey())));
        }
    }

    private static Object fieldValue(Object bean, String name) {
        for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(bean);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    private void invoke(Class<? extends java.lang.annotation.Annotation> annotation, Class<?> parameter, Object value) {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.isAnnotationPresent(annotation) && types.length == 1 && types[0] == parameter) {
                try {
                    method.invoke(target, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
                return;
            }
        }
    }
}
