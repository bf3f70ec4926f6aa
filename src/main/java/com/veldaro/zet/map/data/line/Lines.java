/*
 * Root container that Simple XML fills from the lines resource; each inline line element becomes
 * one Line, and if there are none the list stays empty.
 */
package com.veldaro.zet.map.data.line;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Lines {

    @ElementList(name = "line", inline = true, required = false)
    private List<Line> lines = new ArrayList<Line>();

    public List<Line> getLines() {
        return lines;
    }
}
