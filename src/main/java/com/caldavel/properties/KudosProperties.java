package com.caldavel.properties;

public class KudosProperties {
    
} // end KudosProperties
