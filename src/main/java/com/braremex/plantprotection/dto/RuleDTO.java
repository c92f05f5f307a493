package com.braremex.plantprotection.dto;

/**
 * 一条政策文章标题(服务器 getPolicyList 的一行)
 */
public class RuleDTO {

	private String ruleId;
	private String ruleName;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
}
