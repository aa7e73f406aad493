/*
 * Stores rules in one lazily created shared instance, keyed by id in a TreeMap that iterates in id
 * order; a rule with an existing id replaces the old one.
 */
package com.melmelio.smart.control.rules;

import com.melmelio.core.model.Rule;

import java.util.SortedMap;
import java.util.TreeMap;

public class RuleManager {

    private static RuleManager instance;

    private SortedMap<String, Rule> rulesMap = new TreeMap<>();

    public static synchronized RuleManager getInstance() {
        if (instance == null) {
            instance = new RuleManager();
        }
        return instance;
    }

    public void putRule(Rule rule) {
        rulesMap.put(rule.getId(), rule);
    }

    public Rule getRule(String ruleId) {
        return rulesMap.get(ruleId);
    }

    public void clear() {
        rulesMap.clear();
    }

    /**
     * Returns the live map itself, so edits by callers change the shared store.
     */
    public SortedMap<String, Rule> getRulesMap() {
        return rulesMap;
    }
}
