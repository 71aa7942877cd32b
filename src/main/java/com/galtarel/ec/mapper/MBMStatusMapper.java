package com.galtarel.ec.mapper;

/**
 * Runs a mapping with no input and no output, so that it can set the MBM status and log
 * through the MI API.
 */
public class MBMStatusMapper extends BasicXMLMapper {
}
