package com.sellalix.deseo.pipeline;

/**
 * Indicates the pipeline target, {@link #LOCAL} or {@link #REMOTE}.
 * 
 *
 */
public enum Target {REMOTE, LOCAL;}
