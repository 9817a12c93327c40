package com.datastax.studio.common.model;

/**
 * Declares response body views driven by JSON serialization.
 */
public class Views {

    public static class NotebookSummary { }

    /**
     * Extends the summary view, so fields in the summary view also appear in details.
     */
    public static class NotebookDetails extends NotebookSummary { }

}
