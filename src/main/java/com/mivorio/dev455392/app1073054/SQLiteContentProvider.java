/*
 * Abstract content-provider base that keeps one Boolean flag per calling thread.
 */
package com.mivorio.dev455392.app1073054;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
