/* Stand-in for haibison's android-lockpattern LoadingView (not served): an AsyncTask that shows a loading view while it runs. */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

public abstract class LoadingView<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final View mLoadingView;

    public LoadingView(Context context, View loadingView) {
        mLoadingView = loadingView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.GONE);
    }
}
