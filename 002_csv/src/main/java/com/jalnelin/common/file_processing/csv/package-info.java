@NullMarked
package com.jalnelin.common.file_processing.csv;

import org.jspecify.annotations.NullMarked;
