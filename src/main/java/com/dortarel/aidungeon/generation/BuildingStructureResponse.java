package com.dortarel.aidungeon.generation;

/**
 * Response object for AI-generated structures.
 */
public class BuildingStructureResponse {

}
