/* Stand-in for GoMVP's DataSourceInjection. */
package com.wookii.gomvp.respository;

import android.content.Context;

public interface DataSourceInjection {
    GoDataSource provideRepository(Context context);
}
