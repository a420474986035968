package com.sellalix.maduro.api.client.api;

import com.sellalix.maduro.api.client.exception.MaduroApiException;

import feign.Param;
import feign.RequestLine;

public interface FileDownloaderRelayManagerAPI {

    /**
     * PUT call to Relay Manager to update POD configuration to latest version
     *
     * @param hostId hostId to identify
     * @param currentVersion latest supported Relay version
     * @param maginot URL of POD Manager
     * @param isContainerizedEnv true if it's being run on a containerized environment
     * @return config zip file as a parsed byteArray
     *
     * @throws MaduroApiException if exception is raised after call
     */
    @RequestLine("PUT /relay?hwdId={hwdId}&version={version}&maginot={maginot}&isContainerizedEnv={isContainerizedEnv}")
    byte[] updateConfig(
            @Param("hwdId") String hostId,
            @Param("version") String currentVersion,
            @Param("maginot") String maginot,
            @Param("isContainerizedEnv") boolean isContainerizedEnv) throws MaduroApiException;
}
