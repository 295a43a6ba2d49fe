/*
 * Answers study searches and single-study lookups by running queries built by QueryBuilder through
 * a Hibernate session. Both findAllStudies and getStudy first call setConfig with the instance
 * fields, then scroll rows forward-only while ResultBuilder turns each row into model objects. A
 * search returns one study per primary key and merges consecutive rows of a study when the
 * database does not aggregate them. A lookup reads one study, then its series, then each series'
 * instances in the same session, and finally derives study attributes from the series. Failures
 * surface as Dcm4chee5PluginException.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.DBConnect;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.types.FieldIndex;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;
import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;
import com.ellerel.pacs.gateway.sdk.model.Image;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Search extends BaseAPI implements SearchAPI {

    private static final Logger log = LoggerFactory.getLogger(Search.class);

    private String pacsVersion;

    private String id;
    private String url;
    private String username;
    private String password;
    private String storage;
    private String encoding;
    private String encodingTo;
    private Boolean aggregateDataByDatabase;
    /**
     * Created from configData on first use by getResultBuilder, then reused.
     */
    private ResultBuilder resultBuilder;
    
    /**
     * The extra parameters are ignored here and in the other overloads that take them.
     */
    public Collection<Study> findStudies(Query query, ExtraParameters extraParameters) {
    	return findStudies(query);
    }
    	
    public Collection<Study> findStudies(Query query) {
        return findAllStudies(query.getFilters(), query.getFields()) ;
    }

    public Optional<Study> findStudy(String studyUID, Collection<Integer> fields, ExtraParameters extraParameters) {
    	return findStudy(studyUID, fields);
    }
    
    public Optional<Study> findStudy(Query query, ExtraParameters extraParameters) {
    	return findStudy(query);
    }

    /**
     * Takes the UID from the filter keyed by the study UID tag. Without that filter the UID stays
     * empty, and getStudy rejects it with "Missing study UID".
     */
    public Optional<Study> findStudy(Query query) {
    	String studyUID = "";
    	Map<Integer, Object> filters = query.getFilters();
        for(Map.Entry<Integer, Object> item : filters.entrySet()) {
            if(item.getKey().intValue() == Tags.STUDY_INSTANCE_UID) {
            	studyUID = item.getValue().toString();
                break;
            }
        }
        return findStudy(studyUID, query.getFields()) ;
    }

    /**
     * getStudy either returns a study or throws, so this Optional is not empty in practice.
     */
    public Optional<Study> findStudy(String studyUID, Collection<Integer> fields) {
        return Optional.ofNullable(getStudy(studyUID, new ArrayList<>(fields))) ;
    }

    /**
     * Keeps the configData reference current at its first call.
     */
    public ResultBuilder getResultBuilder() {
    	if(resultBuilder == null) {
    		resultBuilder = new ResultBuilder(configData);
    	}
    	return resultBuilder;
    }
    
    private SessionFactory getSessionFactory() {
    	return DBConnect.getSessionFactory(configData);
    }

    /**
     * Returns an empty list without touching the database when QueryBuilder produces no query.
     */
    public Collection<Study> findAllStudies(Map<Integer, Object> filters, List<Integer> fields) {

        setConfig(pacsVersion, id, url, username, password, storage, encoding, encodingTo, aggregateDataByDatabase);

        if (log.isDebugEnabled()) {
            log.debug("Find studies in storageID:{} by filters:{} and get fields:{}",
            			id, CommonUtil.filtersToHex(filters), CommonUtil.fieldsToHex(fields));
        }

        QueryBuilder builder = new QueryBuilder(configData);
        String sql = builder.buildSearchQuery(filters, fields);
        log.debug("Build parameters:{}", builder.getParameters());

        List<Study> result = new ArrayList<>();
        if (sql.isEmpty()) {
            return result;
        }

        boolean modalities = fields.contains(Tags.MODALITY);
        boolean modalitiesInStudy = fields.contains(Tags.MODALITIES_IN_STUDY);
        boolean sourceAET = fields.contains(Tags.SOURCE_AE_TITLE);

        String lastStudyPk = "";
		try (Session session = getSessionFactory().openSession();) {
			session.beginTransaction();

			org.hibernate.query.Query query = session.createQuery(sql);
			builder.setParameters(query);
	        // The limit applies to rows, not studies, so merged rows mean fewer studies come back.
	        try (ScrollableResults results = query.setMaxResults(1001).scroll(ScrollMode.FORWARD_ONLY)) {
	            while (results.next()) {
	                lastStudyPk = fillStudySearchData(results, builder.getFieldIndex(),
	                		modalities, modalitiesInStudy, sourceAET, result, lastStudyPk);
	            }
	        }

	        session.getTransaction().commit();
		} catch (Dcm4chee5PluginException e) {
			throw e;
		} catch (Exception e) {
			log.error("Failed to find studies in storageID:{} with filters:{} fields:{}",
    				id, CommonUtil.filtersToHex(filters), CommonUtil.fieldsToHex(fields));
			throw new Dcm4chee5PluginException("Failed to find studies", e);
		}

		log.debug("Found studies:{}", result.size());

        return result;
    }

    /**
     * Handles one row and returns the study primary key it saw, which becomes lastStudyPk for the
     * next row. Only the last added study can absorb a row, so rows of one study must be adjacent
     * or that study appears twice. Example without database aggregation: rows (pk 7, CT), (pk 7,
     * MR), (pk 9, US) give study 7 with CT and MR combined, then study 9.
     */
    private String fillStudySearchData(ScrollableResults dataMap, Map<Integer, FieldIndex> fieldIndex,
    		boolean modalities, boolean modalitiesInStudy, boolean sourceAET, List<Study> result,
    		String lastStudyPk) {

        if (dataMap == null || fieldIndex.isEmpty()) {
            return lastStudyPk;
        }

        // The field index must contain QueryBuilder.STUDY_PK, because the primary key, not the
        // UID, detects repeated rows.
        String studyPk = CommonUtil.getData(dataMap, fieldIndex.get(QueryBuilder.STUDY_PK).getIntIndex());
        // With database aggregation, a repeated key is skipped below instead of merged.
        if (!configData.isAggregateDataByDatabase() && !result.isEmpty() && lastStudyPk.equals(studyPk)) {
            combineStudyData(dataMap, fieldIndex, modalities, modalitiesInStudy, sourceAET, result);
        }

        if (lastStudyPk.equals(studyPk)) {
        	return studyPk;
        }

        Study study = getResultBuilder().getStudyData(dataMap, fieldIndex);
        if (study != null) {

        	// The first row's modality seeds MODALITIES_IN_STUDY, and later rows of the study
        	// extend it in combineStudyData.
        	if(modalitiesInStudy) {
        		study.setAttribute(Tags.MODALITIES_IN_STUDY, study.getAttribute(Tags.MODALITY));
        	}

        	result.add(study);
        }

        return studyPk;
    }
    
    /**
     * Merges the row into the last study. When a modality flag is set, a MODALITY mapping must
     * exist, and when sourceAET is set, a SOURCE_AE_TITLE mapping must exist. The study must
     * already hold those attributes, because their values are read with toString before combining.
     */
    private static void combineStudyData(ScrollableResults dataMap, Map<Integer, FieldIndex> fieldIndex,
    		boolean modalities, boolean modalitiesInStudy, boolean sourceAET, List<Study> result) {

        Study item = result.get(result.size() - 1);

        if (modalities || modalitiesInStudy) {

        	int modalityIndex = fieldIndex.get(Tags.MODALITY).getIntIndex();
        	String modality = item.getAttribute(Tags.MODALITY).toString();
        	modality = CommonUtil.combineItems(modality, CommonUtil.getData(dataMap, modalityIndex));
            item.setAttribute(Tags.MODALITY, modality);

            if(modalitiesInStudy) {
				item.setAttribute(Tags.MODALITIES_IN_STUDY, modality);
			}
        }

        if(sourceAET) {
        	int sourceAETIndex = fieldIndex.get(Tags.SOURCE_AE_TITLE).getIntIndex();
        	String source = item.getAttribute(Tags.SOURCE_AE_TITLE).toString();
        	source = CommonUtil.combineItems(source, CommonUtil.getData(dataMap, sourceAETIndex));
        	item.setAttribute(Tags.SOURCE_AE_TITLE, source);
        }
    }

    /**
     * A blank UID is rejected before any query runs. A missing study or a missing primary key both
     * end in "Study not found".
     */
    public Study getStudy(String studyUID, List<Integer> fields) {

        setConfig(pacsVersion, id, url, username, password, storage, encoding, encodingTo, aggregateDataByDatabase);

        if (studyUID == null || studyUID.trim().isEmpty()) {

            log.debug("Missing data storageID:{}, studyUID:{}, fields:{}", id, studyUID, CommonUtil.fieldsToHex(fields));
            throw new Dcm4chee5PluginException("Missing study UID");
		}

        if (log.isDebugEnabled()) {
            log.debug("Get study storageID:{}, studyUID:{}, fields:{}", id, studyUID, CommonUtil.fieldsToHex(fields));
        }

        Study study = null;
        QueryBuilder builder = new QueryBuilder(configData);
        String sql = builder.buildStudyQuery(fields);
        // Captured right after the study query is built, before setSeries builds further queries
        // on the same builder.
        Map<Integer,FieldIndex> index = builder.getFieldIndex();

		try (Session session = getSessionFactory().openSession();) {
			session.beginTransaction();

			Object studyPK = null;
			try (ScrollableResults results = session.createQuery(sql).setParameter(0, studyUID)
					.setMaxResults(1).scroll(ScrollMode.FORWARD_ONLY)) {

				if (results.next()) {
					study = getResultBuilder().getStudyData(results, index);

					int i = index.get(QueryBuilder.STUDY_PK).getIntIndex();
					if (i != -1) {
						studyPK = CommonUtil.getData(results, i);
					}
				}
			}

			session.getTransaction().commit();

			// Thrown inside the try but rethrown unchanged by the first catch, so it is not
			// wrapped as a generic failure.
			if (study == null) {
				log.error("Study not found for storageID:{}, studyUID:{}, fields:{}",
						id, studyUID, CommonUtil.fieldsToHex(fields));
				throw new Dcm4chee5PluginException("Study not found");
			}

			if (studyPK == null) {
				log.error("Study PK not found for storageID:{}, studyUID:{}, fields:{}",
						id, studyUID, CommonUtil.fieldsToHex(fields));
				throw new Dcm4chee5PluginException("Study not found");
			}

			log.debug("Found study:{}", studyUID);

			// Series are attached first, because updateStudyAttributes derives the study values
			// from them.
			setSeries(study, CommonUtil.getIntVal(studyPK.toString()), builder, fields, session);
			updateStudyAttributes(study);
		} catch (Dcm4chee5PluginException e) {
			throw e;
		} catch (Exception e) {
			log.error("Failed to find study storageID:{}, studyUID:{}, fields:{}",
					id, studyUID, CommonUtil.fieldsToHex(fields));
			throw new Dcm4chee5PluginException("Failed to find study", e);
		}
        
        return study;
    }

    /**
     * Series primary keys are kept by UID in insertion order. A series with no SERIES_PK column is
     * logged and not attached. If two rows share a UID, the later key replaces the earlier one.
     */
    private void setSeries(Study study, Integer studyPk, QueryBuilder builder, List<Integer> fields, Session session) {

        if (studyPk == null) {
            return ;
        }

        Map<String, Integer> seriesPks = new LinkedHashMap<String, Integer>();
        String sql = builder.buildSeriesByStudyQuery(fields);

        session.beginTransaction();
        try (ScrollableResults results = session.createQuery(sql).setParameter(0, studyPk).scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                // The field index is read after the series query is built, the same
                // build-then-read order getStudy uses.
                Series series = getResultBuilder().getSeriesData(results, builder.getFieldIndex());
                if (series == null) {
                    continue;
                }

                String seriesUID = series.getUid();
                
                int i = builder.getFieldIndex().get(QueryBuilder.SERIES_PK).getIntIndex();
                if (i != -1){
                	seriesPks.put(seriesUID, CommonUtil.getIntVal(CommonUtil.getData(results, i)));
                    study.addSeries(series);
                } else {
                    log.error("Series not found:{}", seriesUID);
                }
            }
        }
        session.getTransaction().commit();

		Collection<Series> seriesItems = study.getSeries();
		if (seriesItems.isEmpty()) {
			log.warn("No series for study {}", study.getAttribute(Tags.STUDY_INSTANCE_UID));
			return;
		}

		sql = builder.buildInstancesBySeriesQuery(fields);

		// All instance queries share one transaction, and a series without a recorded key gets no
		// instances.
		session.beginTransaction();
		for (Series series : seriesItems) {
			Integer pk = seriesPks.get(series.getUid());
			if (pk != null) {
				addInstances(builder, session, sql, series, pk);
			}
		}

		session.getTransaction().commit();
    }

    /**
     * A null instance depends only on the field index, which is the same for every row, so the
     * loop stops at the first null with a warning.
     */
    private void addInstances(QueryBuilder builder, Session session, String sql, Series series, Integer pk) {

        try (ScrollableResults results = session.createQuery(sql).setParameter(0, pk).scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                Image instance = getResultBuilder().getInstanceData(results, builder.getFieldIndex());
                if (instance == null) {
                    log.warn("No instances for series {}", series.getUid());
                    return ;
                }
                series.addImage(instance);
            }
        }
    }

	/**
	 * SOURCE_AE_TITLE is copied from the first series only.
	 */
	private static void updateStudyAttributes(Study study) {

		if (study == null) {
			return;
		}

		Collection<Series> seriesItems = study.getSeries();
		if (seriesItems.isEmpty()) {
			return;
		}

		Series seriesItem = seriesItems.iterator().next();
		if (seriesItem.hasAttribute(Tags.SOURCE_AE_TITLE)) {
			study.setAttribute(Tags.SOURCE_AE_TITLE, seriesItem.getAttribute(Tags.SOURCE_AE_TITLE));
		}

		// The modality list is gathered when the first series has a modality or the study has
		// MODALITIES_IN_STUDY, but it is written only in the latter case.
		boolean modalities = seriesItem.hasAttribute(Tags.MODALITY);
		boolean modalitiesInStudy = study.hasAttribute(Tags.MODALITIES_IN_STUDY);

		if (modalitiesInStudy || modalities) {

			List<String> modalityList = new ArrayList<String>();
			// Collects distinct non-empty modalities in series order, so CT, CT, MR and an empty
			// value give "CT, MR".
			for (Series item : seriesItems) {
				String modality = CommonUtil.getStringVal(item.getAttribute(Tags.MODALITY));
				if (!modality.isEmpty() && !modalityList.contains(modality)) {
					modalityList.add(modality);
				}
			}

			if (modalitiesInStudy) {
				study.setAttribute(Tags.MODALITIES_IN_STUDY, String.join(", ", modalityList));
			}
		}
	}
}
