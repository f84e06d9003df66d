/*
 * Runs getAnalysisActivity on an AsyncTask background thread. The listener passed to the
 * constructor is kept in a public field. Its callback type takes a list of lists of
 * AnalysisActivityBean. doInBackground returns null, so onPostExecute receives nothing.
 */
package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.brivoro.cattle.entity.AnalysisActivityBean;

import java.util.ArrayList;

public class AnalysisActivityTask extends AsyncTask<Void,Void,Void> {

    public IAnalysisActivityTask iAnalysisActivityTask;

    public interface  IAnalysisActivityTask {
        void analysisActivityTask(ArrayList<ArrayList<AnalysisActivityBean>> arrayLists);
    }

    public AnalysisActivityTask(IAnalysisActivityTask iAnalysisActivityTask) {
        this.iAnalysisActivityTask = iAnalysisActivityTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getAnalysisActivity();
        return null;
    }

    public void getAnalysisActivity() {

    }
}
