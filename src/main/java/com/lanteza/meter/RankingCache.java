/*
 * Caches a Rank per run id. load fills it from a route's stored levels, fetched at most once per
 * route, and get returns null for runs never loaded.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

final class RankingCache
{
	void load(int runId, int routeId)
	{
		if (Route.isRealRouteId(routeId))
		{
			Route route = Route.getById(routeId);
			// A route is marked loaded even when it yields no rankings, so it is not fetched
			// again.
			if (route != null && route.isBmwEnabled() && !this.loadedKeys.contains(routeId))
			{
				boolean isSpeedBased = Activity2.getById(Route.getDefaultActivityId(routeId)).isSpeedBased();
				SparseArray<Rank> allRankings = Route.getRunLevels(routeId, isSpeedBased);
				if (allRankings != null)
				{
					int size = allRankings.size();
					for (int i = 0; i < size; i++)
					{
						int key = allRankings.keyAt(i);
						Rank rank = allRankings.get(key);
						this.rankings.put(key, rank);
					}
				}
				this.loadedKeys.add(routeId);
			}
		}
		else
			this.rankings.put(runId, Rank.None);
	}

	Rank get(int runId)
	{
		return this.rankings.get(runId);
	}

	////////////////////////////////////////////////////////////////////////////////

	private final SparseArray<Rank> rankings = new SparseArray<Rank>();

	private final Set<Integer> loadedKeys = new HashSet<Integer>();
}
