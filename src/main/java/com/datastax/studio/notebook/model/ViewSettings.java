/*
 * Display settings of a cell, read from and written to JSON through the creator constructors of it
 * and its nested types. Every field is public and final. Chart, graph and the two heights may be
 * null, while code and validations get defaults when they are absent. The nested types hold their
 * own values as given, without defaults.
 */
package com.datastax.studio.notebook.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * How a cell is shown: its chart and graph views, whether its code is hidden, whether
 * validations run, and its heights.
 */
public final class ViewSettings {

    @JsonProperty("chart")
    public final ChartSettings chart;
    @JsonProperty("graph")
    public final GraphSettings graph;
    @JsonProperty("code")
    public final CodeSettings code;
    @JsonProperty("validations")
    public final ValidationSettings validations;
    /**
     * Boxed so that a missing height stays null rather than becoming 0.
     */
    @JsonProperty("cellHeight")
    public final Integer cellHeight;
    @JsonProperty("editorHeight")
    public final Integer editorHeight;

    @JsonCreator
    public ViewSettings(
            @JsonProperty("chart") ChartSettings chart,
            @JsonProperty("graph") GraphSettings graph,
            @JsonProperty("code") CodeSettings code,
            @JsonProperty("validations") ValidationSettings validations,
            @JsonProperty("cellHeight") Integer cellHeight,
            @JsonProperty("editorHeight") Integer editorHeight) {
        // The nested objects are kept as passed in, not copied.
        this.chart = chart;
        this.graph = graph;
        // the stored form always has both flags: code shown and validations on unless said otherwise
        this.code = code != null ? code : new CodeSettings(false);
        // The default applies only when the whole object is absent; an object that is present is
        // used exactly as given.
        this.validations = validations != null ? validations : new ValidationSettings(true);
        this.cellHeight = cellHeight;
        this.editorHeight = editorHeight;
    }

    /**
     * Holds the single hidden flag; a ViewSettings built without one gets false.
     */
    public static final class CodeSettings {
        @JsonProperty("hidden")
        public final boolean hidden;

        @JsonCreator
        public CodeSettings(@JsonProperty("hidden") boolean hidden) {
            this.hidden = hidden;
        }
    }

    /**
     * Holds the single enabled flag; a ViewSettings built without one gets true.
     */
    public static final class ValidationSettings {
        @JsonProperty("enabled")
        public final boolean enabled;

        @JsonCreator
        public ValidationSettings(@JsonProperty("enabled") boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Either axis list may be null; nothing here defaults or copies them.
     */
    public static final class ChartSettings {
        @JsonProperty("xAxisSettings")
        public final List<AxisSetting> xAxisSettings;
        @JsonProperty("yAxisSettings")
        public final List<AxisSetting> yAxisSettings;

        @JsonCreator
        public ChartSettings(
                @JsonProperty("xAxisSettings") List<AxisSetting> xAxisSettings,
                @JsonProperty("yAxisSettings") List<AxisSetting> yAxisSettings) {
            this.xAxisSettings = xAxisSettings;
            this.yAxisSettings = yAxisSettings;
        }

        /**
         * One entry of an axis list: three strings kept as given, any of which may be null.
         */
        public static final class AxisSetting {
            @JsonProperty("id")
            public final String id;
            @JsonProperty("key")
            public final String key;
            @JsonProperty("label")
            public final String label;

            @JsonCreator
            public AxisSetting(
                    @JsonProperty("id") String id,
                    @JsonProperty("key") String key,
                    @JsonProperty("label") String label) {
                this.id = id;
                this.key = key;
                this.label = label;
            }
        }
    }

    /**
     * Every field is optional and kept as given; scale is boxed, so a missing scale stays null
     * rather than 0.0.
     */
    public static final class GraphSettings {
        @JsonProperty("defaultLabelTemplate")
        public final String defaultLabelTemplate;
        @JsonProperty("labelTemplates")
        public final Map<String, String> labelTemplates;
        @JsonProperty("positions")
        public final Map<String, XYPosition> positions;
        @JsonProperty("position")
        public final XYPosition position;
        @JsonProperty("requestId")
        public final String requestId;
        @JsonProperty("scale")
        public final Double scale;

        @JsonCreator
        public GraphSettings(
                @JsonProperty("defaultLabelTemplate") String defaultLabelTemplate,
                @JsonProperty("labelTemplates") Map<String, String> labelTemplates,
                @JsonProperty("positions") Map<String, XYPosition> positions,
                @JsonProperty("position") XYPosition position,
                @JsonProperty("requestId") String requestId,
                @JsonProperty("scale") Double scale) {
            this.defaultLabelTemplate = defaultLabelTemplate;
            this.labelTemplates = labelTemplates;
            this.positions = positions;
            this.position = position;
            this.requestId = requestId;
            this.scale = scale;
        }

        /**
         * Coordinates are primitive ints, unlike the boxed scale and heights, so they always hold
         * a number and never null.
         */
        public static final class XYPosition {
            @JsonProperty("x")
            public final int x;
            @JsonProperty("y")
            public final int y;

            @JsonCreator
            public XYPosition(@JsonProperty("x") int x, @JsonProperty("y") int y) {
                this.x = x;
                this.y = y;
            }
        }
    }
}
