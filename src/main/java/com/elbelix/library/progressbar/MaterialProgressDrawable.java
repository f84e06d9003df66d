/*
 * Declares no methods and is visible only inside this package.
 */
package com.elbelix.library.progressbar;

interface MaterialProgressDrawable {
}
