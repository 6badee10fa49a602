package com.dorlero.farfaria.model;

/**
 * Class with no fields or methods; only its type is used.
 */
public class EmptyBody {

}
