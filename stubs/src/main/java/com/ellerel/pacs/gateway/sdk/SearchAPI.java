/*
 * Stand-in for the PACS gateway SDK: the search interface that the gateway calls on the plug-in.
 */
package com.ellerel.pacs.gateway.sdk;

import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;
import com.ellerel.pacs.gateway.sdk.model.Study;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface SearchAPI {

    Collection<Study> findStudies(Query query, ExtraParameters extraParameters);

    Collection<Study> findStudies(Query query);

    Optional<Study> findStudy(String studyUID, Collection<Integer> fields, ExtraParameters extraParameters);

    Optional<Study> findStudy(Query query, ExtraParameters extraParameters);

    Optional<Study> findStudy(Query query);

    Optional<Study> findStudy(String studyUID, Collection<Integer> fields);

    /**
     * Search request: filter values by tag, and the tags to return.
     */
    class Query {
        private final Map<Integer, Object> filters;
        private final List<Integer> fields;

        public Query(Map<Integer, Object> filters, List<Integer> fields) {
            this.filters = filters;
            this.fields = fields;
        }

        public Map<Integer, Object> getFilters() {
            return filters;
        }

        public List<Integer> getFields() {
            return fields;
        }
    }
}
