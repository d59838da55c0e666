package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jfree.chart.JFreeChart;

/**
 * Represents a JFreeChart chart encapsulated as a ReportResource.
 * The chart must already be present at construction time.
 */
public class ChartResource extends ReportResource {

    private final JFreeChart chart;

    public ChartResource(IReport report, String id, JFreeChart chart) {
        super(report, id);
        this.chart = chart;
    }

    /**
     * The MIME type reported for the chart image.
     */
    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    /**
     * Renders the chart at the report's default chart size and writes it as a jpeg image.
     */
    @Override
    public void writeContent(OutputStream outputstream) throws IOException {
        // A null chart writes no bytes, leaving the stream empty.
        if ( chart == null ) return;

        // The report returns a copy, so this size cannot be changed through dim. It is 700x400
        // unless setDefaultChartSize was called.
        Dimension dim = getReport().getDefaultChartSize();
        // TYPE_INT_RGB has no alpha channel, so transparent chart areas come out opaque.
        BufferedImage img = chart.createBufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB, null);
        ImageIO.write(img, "jpeg", outputstream);
    }

    /**
     * Two chart resources are equal if they wrap the same chart instance.
     */
    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;
        if ( obj instanceof ChartResource ) {
            ChartResource chartresource = (ChartResource)obj;
            if ( chart == chartresource.chart )
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The identity hash of the chart matches equals, which compares charts by reference.
        // Resources with different ids but the same chart are equal.
        return System.identityHashCode(chart);
    }
}
