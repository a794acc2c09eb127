/*
 * Stores a name, Context, LoadRequest and flags so that a LoadWorker.load call can run later as a
 * Callable; the kind decides whether failures escape or become a result.
 */
package app.tasks;

import android.content.Context;

import request.LoadRequest;

import java.util.concurrent.Callable;

public final class LoadCallable implements Callable {

    /**
     * 0 lets exceptions from load reach the caller of call(); every other value catches them.
     */
    public final int kind;
    public final String name;
    public final Context context;
    public final LoadRequest baseData;
    public final int flags;

    public LoadCallable(String name, Context context, LoadRequest baseData, int flags, int kind) {

        this.kind = kind;
        this.name = name;
        this.context = context;
        this.baseData = baseData;
        this.flags = flags;
    }

    @Override
    public final Object call() {

        String name = this.name;
        Context context = this.context;

        LoadRequest baseData = this.baseData;
        int flags = this.flags;

        switch (kind) {

            case 0:
                return LoadWorker.load(name, context, baseData, flags);

            default:
                // Any failure is reported as result code -3
                try
                {
                    return LoadWorker.load(name, context, baseData, flags);
                }
                catch (Throwable unused)
                {
                    return new LoadResult(-3);
                }
        }
    }
}
