// Stand-in for Google Play services' API descriptor (the type of Games.API), written for this project.
package com.google.android.gms.common.api;

public class Api {
}
