/* Stand-in for GoMVP's aspect: creates a presenter for each @DataSource field of the join point's this. */
package com.wookii.gomvp.aspectJ;

import android.content.Context;

import com.wookii.gomvp.annotation.DataSource;
import com.wookii.gomvp.base.LifecyclePresenter;
import com.wookii.gomvp.respository.GoDataSource;

import org.aspectj.lang.JoinPoint;

import java.lang.reflect.Field;

public class MVPAspect {
    private static final MVPAspect INSTANCE = new MVPAspect();

    public static MVPAspect aspectOf() {
        return INSTANCE;
    }

    public void createPresenterForField(JoinPoint joinPoint) {
        Object target = joinPoint.getThis();
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                DataSource dataSource = field.getAnnotation(DataSource.class);
                if (dataSource == null) {
                    continue;
                }
                try {
                    Context context = (Context) target;
                    GoDataSource repository = dataSource.value().getDeclaredConstructor().newInstance()
                            .provideRepository(context);
                    field.setAccessible(true);
                    field.set(target, new LifecyclePresenter<>(target, repository, context));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create presenter for " + field, e);
                }
            }
        }
    }
}
