/*
 * Robolectric tests showing that routes, bikes, shoes and plans written through their static
 * stores are read back from the database once each store is released and loaded again. The tests
 * also check that the Routes tab falls back to the official run's totals when a route has no
 * stored values. Every edit reuses the id from the first save, so the reads after the reload check
 * updates rather than new rows.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /** A route, a bike, a pair of shoes and a plan are created or selected, edited, and read back after the stores reload. */
    @Test
    public void routeBikeShoesAndPlanPersist() {
        StartAppTest.launch();

        // The route is first stored with 1800 and then updated to 1700 and a new name, so the
        // reload must return the update.
        int routeId = Route.insertRoute("Park", true, true, true, true, true, 5000, 1800, true);
        Route.setSelectedRoute(routeId, false);
        Route.updateRoute(routeId, "Park loop", true, true, true, true, true, 5000, 1700, true);

        BikeStore bike = new BikeStore();
        bike.setName("Road");
        bike.saveBike();
        BikeStore.setSelectedBikeId(bike.getId());
        bike.setName("Road bike");
        bike.saveBike();

        Shoes shoes = new Shoes();
        shoes.setName("Trail");
        shoes.add();
        Shoes.setSelectedShoesId(shoes.getId());
        shoes.setName("Trail shoes");
        shoes.add();

        PlanStore plan = PlanStore.getPlans().get(0);
        // The flag is flipped, so the check differs from the stored value whatever it started as.
        boolean enabled = !plan.isEnabled();
        plan.setEnabled(enabled);
        plan.savePlanToDatabase();

        // Each store is cleared and loaded again, so the asserts read the database, not cached
        // objects.
        Route.reset();
        Route.initSelectedRoute();
        BikeStore.release();
        BikeStore.init();
        Shoes.reset();
        Shoes.init();
        PlanStore.releasePlans();
        PlanStore.initPlans();

        assertEquals("Park loop", Route.getById(routeId).getName());
        assertEquals(routeId, Route.getSelectedRouteId());
        assertEquals("Road bike", BikeStore.getBikeById(bike.getId()).getName());
        assertEquals(bike.getId(), BikeStore.getSelectedId());
        assertEquals("Trail shoes", Shoes.getById(shoes.getId()).getName());
        assertEquals(1, Shoes.getCount());
        assertEquals(enabled, PlanStore.getPlanById(plan.getPlanId()).isEnabled());
    }

    /** The Routes tab lists a route without stored official values with its official run's distance and time. */
    @Test
    public void routesTabShowsOfficialRunTotals() {
        android.app.Activity top = StartAppTest.launch();
        int runId = StoredRun.add();
        // Official distance and time are stored as 0, so the tab must take them from the run
        // linked on the next two lines.
        int routeId = Route.insertRoute("Park", true, true, true, true, true, 0, 0, true);
        RunStore.updateRouteId(routeId, runId);
        Route.setOfficialRunId(runId, routeId);
        MeterApplication.openTab(Section.Routes, top, false);
        top = StartAppTest.follow(top);
        String texts = StoredRun.texts(top.getWindow().getDecorView());
        // 2.0 km and 10:00 come from the run that StoredRun.add stores.
        assertTrue(texts, texts.contains("\nPark\n2.0 km, 10:00\n"));
    }
}
