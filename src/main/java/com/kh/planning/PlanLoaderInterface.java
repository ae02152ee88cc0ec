/*
 * Receives the Plan that PlanLoader builds once its row is found.
 */
package com.kh.planning;

interface PlanLoaderInterface {
    void onPlanLoadFinished(Plan plan);
}
