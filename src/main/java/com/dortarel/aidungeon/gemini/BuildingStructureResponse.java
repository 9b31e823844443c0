package com.dortarel.aidungeon.gemini;

import lombok.Data;

/**
 * Class to represent building structure specifications from Gemini API
 */
@Data
public class BuildingStructureResponse {
    private Footprint footprint;
    /**
     * Height and floors are independent fields, and nothing here checks that the floors fit within
     * the height.
     */
    private int height;
    /**
     * Arrays are stored and returned as the same object, so a caller that changes one also changes
     * this response.
     */
    private int[] floors;
    private String shape;
    private String foundation;
    private String primaryMaterial;
    private String secondaryMaterial;
    private String roofMaterial;
    private String[] features;
    /**
     * Room here is the nested BuildingStructureResponse.Room, not the dungeon model Room.
     */
    private Room[] rooms;
    
    /**
     * Gets the footprint of the building.
     * @return The footprint
     */
    public Footprint getFootprint() {
        // Null until a footprint is set.
        return footprint;
    }
    
    /**
     * Sets the footprint of the building.
     * @param footprint The footprint
     */
    public void setFootprint(Footprint footprint) {
        this.footprint = footprint;
    }
    
    /**
     * Gets the height of the building.
     * @return The height
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Sets the height of the building.
     * @param height The height
     */
    public void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * Gets the floor levels of the building.
     * @return Array of floor levels
     */
    public int[] getFloors() {
        return floors;
    }
    
    /**
     * Sets the floor levels of the building.
     * @param floors Array of floor levels
     */
    public void setFloors(int[] floors) {
        this.floors = floors;
    }
    
    /**
     * Gets the shape of the building.
     * @return The shape
     */
    public String getShape() {
        return shape;
    }
    
    /**
     * Sets the shape of the building.
     * @param shape The shape
     */
    public void setShape(String shape) {
        this.shape = shape;
    }
    
    /**
     * Gets the foundation material.
     * @return The foundation material
     */
    public String getFoundation() {
        return foundation;
    }
    
    /**
     * Sets the foundation material.
     * @param foundation The foundation material
     */
    public void setFoundation(String foundation) {
        this.foundation = foundation;
    }
    
    /**
     * Gets the primary material.
     * @return The primary material
     */
    public String getPrimaryMaterial() {
        return primaryMaterial;
    }
    
    /**
     * Sets the primary material.
     * @param primaryMaterial The primary material
     */
    public void setPrimaryMaterial(String primaryMaterial) {
        this.primaryMaterial = primaryMaterial;
    }
    
    /**
     * Gets the secondary material.
     * @return The secondary material
     */
    public String getSecondaryMaterial() {
        return secondaryMaterial;
    }
    
    /**
     * Sets the secondary material.
     * @param secondaryMaterial The secondary material
     */
    public void setSecondaryMaterial(String secondaryMaterial) {
        this.secondaryMaterial = secondaryMaterial;
    }
    
    /**
     * Gets the roof material.
     * @return The roof material
     */
    public String getRoofMaterial() {
        return roofMaterial;
    }
    
    /**
     * Sets the roof material.
     * @param roofMaterial The roof material
     */
    public void setRoofMaterial(String roofMaterial) {
        this.roofMaterial = roofMaterial;
    }
    
    /**
     * Gets the features of the building.
     * @return An array of features
     */
    public String[] getFeatures() {
        return features;
    }
    
    /**
     * Sets the features of the building.
     * @param features An array of features
     */
    public void setFeatures(String[] features) {
        this.features = features;
    }
    
    /**
     * Gets the rooms in the building.
     * @return An array of rooms
     */
    public Room[] getRooms() {
        return rooms;
    }
    
    /**
     * Sets the rooms in the building.
     * @param rooms An array of rooms
     */
    public void setRooms(Room[] rooms) {
        this.rooms = rooms;
    }
    
    /**
     * Class to represent the footprint of a building.
     */
    @Data
    public static class Footprint {
        /**
         * Primitive fields read 0 when never set, so a missing width or depth cannot be told apart
         * from an actual 0.
         */
        private int width;
        private int depth;
        
        /**
         * Gets the width of the footprint.
         * @return The width
         */
        public int getWidth() {
            return width;
        }
        
        /**
         * Sets the width of the footprint.
         * @param width The width
         */
        public void setWidth(int width) {
            this.width = width;
        }
        
        /**
         * Gets the depth of the footprint.
         * @return The depth
         */
        public int getDepth() {
            return depth;
        }
        
        /**
         * Sets the depth of the footprint.
         * @param depth The depth
         */
        public void setDepth(int depth) {
            this.depth = depth;
        }
    }
    
    /**
     * Class to represent a room in a building.
     */
    @Data
    public static class Room {
        private String name;
        /**
         * Nothing in this class links this floor number to the outer floors array.
         */
        private int floor;
        private String purpose;
        
        /**
         * Gets the name of the room.
         * @return The name
         */
        public String getName() {
            return name;
        }
        
        /**
         * Sets the name of the room.
         * @param name The name
         */
        public void setName(String name) {
            this.name = name;
        }
        
        /**
         * Gets the floor number of the room.
         * @return The floor number
         */
        public int getFloor() {
            return floor;
        }
        
        /**
         * Sets the floor number of the room.
         * @param floor The floor number
         */
        public void setFloor(int floor) {
            this.floor = floor;
        }
        
        /**
         * Gets the purpose of the room.
         * @return The purpose
         */
        public String getPurpose() {
            return purpose;
        }
        
        /**
         * Sets the purpose of the room.
         * @param purpose The purpose
         */
        public void setPurpose(String purpose) {
            this.purpose = purpose;
        }
    }
}
