/*
 * Plain bean pairing an article id with its title, both stored as text with no validation.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one policy article title, a row of getPolicyList. Both fields read null
 * until set.
 */
public class RuleDTO {

    /**
     * The id is text, not a number.
     */
    private String ruleId;
    private String ruleName;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId=ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName=ruleName;
    }
}
