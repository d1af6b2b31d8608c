/*
 * Supplies the bindings for listing a reputation configuration's levels and point rewards.
 * Subclasses set config, and levels() and calculateRewards() then load from it once and cache the
 * result. nextLevel, nextReward and nextCategory are current-item fields that the per-row methods
 * read, so they must be set before those methods are called. calculateRewards also groups the
 * rewards by category into rewardsDict. categories() runs it before reading the keys, and
 * rewards() returns the group for nextCategory.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.ReputationReward;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

public class UserReputationBase extends AdminHoverListPage
{
	public ReputationConfig config = null;
	
	public UserReputationBase( WOContext ctx )
	{
		super(ctx);
		
		
		
	}
	
	public ReputationLevel nextLevel = null;
	public NSArray _levels = null;
	
	public NSArray levels() {
		
		// Loaded once and only when config is set. With config null this returns null, and once
		// _levels is filled a later config change is not picked up.
		if (_levels==null && config!=null) {
			_levels = ReputationLevel.levelsForReputation(config);
		}
		
		return _levels;
	}
	
	public String levelName() {
		return nextLevel.name(super.activeLocale());
	}
	
	public String levelDesc() {
		return nextLevel.description(super.activeLocale());
	}
	
	/**
	 * The minimum points for nextLevel are one above the previous level's maxVal; for example, a
	 * previous max of 99 gives 100. The first level, a level not found (index NotFound), or a
	 * previous level with no max all give 0.
	 */
	public int previousMinPoints() {
		int result = 0;
		ReputationLevel prev = null;
		int indexOfCurrentLevel = levels().indexOfObject(nextLevel);
		
		if (indexOfCurrentLevel > 0) {
			prev = (ReputationLevel)levels().objectAtIndex(indexOfCurrentLevel - 1);
			if (prev.maxVal() != null) {
				result = prev.maxVal().intValue() + 1;
			}
		}
		
		return result;
	}
	
	public ReputationReward nextReward = null;
	public NSArray _rewardsRecords = null;
	/**
	 * Maps each category to an NSMutableArray of its rewards; filled once by calculateRewards
	 * together with _rewardsRecords.
	 */
	private NSMutableDictionary rewardsDict = new NSMutableDictionary(); 
	
	public NSArray calculateRewards() {
		if (_rewardsRecords==null && config!=null) {
			_rewardsRecords = ReputationReward.rewardsPointsForConfig(config);
			
			// group the rewards by category
			if (_rewardsRecords != null) {
				for (Enumeration e = _rewardsRecords.objectEnumerator();e.hasMoreElements();) {
					ReputationReward rr = (ReputationReward)e.nextElement();
					
					// Rewards of the same category share one array, created the first time that
					// category is seen; order within it follows rewardsPointsForConfig.
					NSMutableArray catArray = (NSMutableArray)rewardsDict.objectForKey(rr.category());
					if (catArray==null) {
						catArray = new NSMutableArray();
						rewardsDict.setObjectForKey(catArray, rr.category());
					}
					
					catArray.addObject(rr);
				}
			}
		}
  
		return _rewardsRecords;
	}
	
	public Integer nextCategory = null;
	
	public NSArray categories() {
		// Called first so rewardsDict is filled before its keys are read; with config null the key
		// list is empty.
		calculateRewards();
		return rewardsDict.allKeys();
	}
	
	public NSArray rewards() {
		// Null when nextCategory has no rewards.
		return (NSArray)rewardsDict.objectForKey(nextCategory);
	}
	
	public String categoryName() {
		// The category number becomes part of the resource key; for example, category 2 looks up
		// REWARD_CATEGORY_LABEL_2.
		return super.getLocalizedResource("REWARD_CATEGORY_LABEL_"+nextCategory);
	}
	
	public String rewardLabel() {
		return super.getLocalizedResource("REWARD_TYPE_LABEL_"+nextReward.type());
	}
	
	public boolean useNormalPoints() {
		// A reward with neither multiplier flag set uses plain points.
		return !nextReward.useIntMultiplier() && !nextReward.useFloatMultiplier();
	}
	public boolean useIntMultiplier() {
		return nextReward.useIntMultiplier();
	}
	public boolean useFloatMultiplier() {
		return nextReward.useFloatMultiplier();
	}
	
}
