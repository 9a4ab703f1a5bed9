/*
 * Application entry activity that inherits everything from Marmalade's LoaderActivity and adds no
 * members.
 */
package ru.melteria.digest;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity {
}
