package com.sellalix.maduro.api.client.api;

import com.sellalix.maduro.api.common.vo.DeleteRuleVO;
import com.sellalix.maduro.api.common.vo.RuleVO;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

public interface RulesAPI {

    /***
     * Get the Ruleset for a relay
     *
     * @param name name of the relay
     */
    @RequestLine("GET /relays/{name}/rules")
    List<RuleVO> getAll(@Param("name") String name);

    /***
     *  Create a full set of Rules along with the supporting items
     *
     * @param relayName name of the relay
     * @param override indicates if there are a set of rules already existing and must be overriten
     * @param rules list of all rules
     */
    @RequestLine("POST /relays/{name}/rules?override={override}")
    @Headers(value = "Content-Type: application/json")
    void create(@Param("name") String relayName, @Param("override") boolean override, List<RuleVO> rules);

    /**
     * Update a specific rule
     *
     * @param relayName name of the relay
     * @param rule Rule to update (Id is inside)
     */
    @RequestLine("PUT /relays/{name}/rules")
    @Headers(value = "Content-Type: application/json")
    void update(@Param("name") String relayName, RuleVO rule);

    /**
     * Update a specific rule
     *
     * @param relayName name of the relay
     * @param ruleId id of the rule to update
     * @param ruleVO Rule object with the info to be changed
     */
    @RequestLine("PUT /relays/{name}/rules/{ruleId}")
    @Headers(value = "Content-Type: application/json")
    void update(@Param("name") String relayName, @Param("ruleId") int ruleId, RuleVO ruleVO);

    /**
     * Deletes items (rules, filters...) indicated
     *
     * @param relayName name of the relay
     * @param deleteRule object containing the items to be deleted
     */
    @RequestLine("DELETE /relays/{name}/rules")
    @Headers(value = "Content-Type: application/json")
    void delete(@Param("name") String relayName, DeleteRuleVO deleteRule);
}
