/*
 * Runs getAnalysisBehavior on an AsyncTask background thread. The listener passed to the
 * constructor is kept in a public field. Its callback type takes a list of lists of
 * AnalysisBehaviorBean. doInBackground returns null, so onPostExecute receives nothing.
 */
package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.brivoro.cattle.entity.AnalysisBehaviorBean;

import java.util.ArrayList;

public class AnalysisBehaviorTask extends AsyncTask<Void,Void,Void> {

    public IAnalysiBehaviorTask iAnalysiBehaviorTask;

    public interface  IAnalysiBehaviorTask {
       void analysiBehaviorTask(ArrayList<ArrayList<AnalysisBehaviorBean>> arrayLists);
    }

    public AnalysisBehaviorTask(IAnalysiBehaviorTask iAnalysiBehaviorTask) {
        this.iAnalysiBehaviorTask = iAnalysiBehaviorTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getAnalysisBehavior();
        return null;
    }

    public void getAnalysisBehavior() {

    }
}
