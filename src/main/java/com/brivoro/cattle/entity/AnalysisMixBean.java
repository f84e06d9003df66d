/*
 * Serializable bundle of three analysis lists (behaviour, activity, love rows) plus a tips string;
 * each list starts empty rather than null.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class AnalysisMixBean implements Serializable {
   public ArrayList<AnalysisBean> behaviors = new ArrayList<>();
   public ArrayList<AnalysisActivityBean> activitys = new ArrayList<>();
   public ArrayList<AnalysisLoveBean> loves = new ArrayList<>();
   public String tips = "";
}
