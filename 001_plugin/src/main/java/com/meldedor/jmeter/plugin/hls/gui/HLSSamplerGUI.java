package com.meldedor.jmeter.plugin.hls.gui;

import com.meldedor.jmeter.plugin.hls.common.GUIUtils;
import com.meldedor.jmeter.plugin.hls.common.PluginGui;
import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.hls.sampler.BandwithParameters;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.LM;
import com.meldedor.jmeter.plugin.hls.sampler.NoopSampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.sampler.VideoStreamingUtils;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories.HttpClientFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.config.gui.SimpleConfigGui;
import org.apache.jmeter.exceptions.IllegalUserActionException;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.AuthManager;
import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.samplers.gui.AbstractSamplerGui;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.gui.ComponentUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HLSSamplerGUI extends AbstractSamplerGui implements ChangeListener, PluginGui {

    private static final Logger log;

    private static final long serialVersionUID = -7060228244119824746L;

    private boolean playEntireVideo;
    private BandwidthSetting bandwidthSetting;

    /**
     * Whether the video details dialog stays centered instead of opening near the click point.
     */
    private boolean centerDialog;

    private static final Map<String, String> networkBandwidths;

    private static final String[] networkNames;

    public static Map<String, String> createNetworkBandwidthMap() {
        Map<String, String> bandwidths = new HashMap<>();
        bandwidths.put(strings[102], strings[50]);
        bandwidths.put(strings[91], strings[85]);
        bandwidths.put(strings[112], strings[87]);
        bandwidths.put(strings[92], strings[29]);
        bandwidths.put(strings[110], strings[4]);
        bandwidths.put(strings[93], strings[86]);
        bandwidths.put(strings[88], strings[42]);
        bandwidths.put(strings[5], strings[132]);
        bandwidths.put(strings[67], strings[76]);
        bandwidths.put(strings[8], strings[94]);
        bandwidths.put(strings[114], strings[52]);
        bandwidths.put(strings[105], strings[71]);
        bandwidths.put(strings[103], strings[134]);
        bandwidths.put(strings[53], strings[118]);
        bandwidths.put(strings[6], strings[129]);
        bandwidths.put(strings[65], strings[84]);
        return bandwidths;
    }

    private String[] getStreamTypes() {
        List<String> streamTypes = new ArrayList<>(4);
        streamTypes.add(ProtocolParserFactory.StreamType.AUTO.name());
        streamTypes.add(ProtocolParserFactory.StreamType.HLS.name());
        streamTypes.add(ProtocolParserFactory.StreamType.MPEG_DASH.name());
        streamTypes.add(ProtocolParserFactory.StreamType.SMOOTH.name());
        streamTypes.add(ProtocolParserFactory.StreamType.HDS.name());

        return streamTypes.toArray(new String[streamTypes.size()]);
    }

    public HLSSamplerGUI() {
        this.centerDialog = StringUtils.equals(JMeterUtils.getPropDefault(strings[43], strings[32]), strings[121]);

        initComponents();
        switchToBandwidthAuto();
        switchToPlayEntire();
        togglePlaySubtitles(false);
    }

    private VideoDetailDialog createVideoDetailsDialog(Component ancestorComponent,
                                                       Video[] videos) {
        JFrame parentWindow = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, ancestorComponent);
        VideoDetailDialog editDialog = new VideoDetailDialog(parentWindow, videos);
        if (parentWindow != null) ComponentUtil.centerComponentInComponent(parentWindow, editDialog);
        else ComponentUtil.centerComponentInWindow(editDialog);
        return editDialog;
    }

    private class MousePressTracker extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            lastClickPoint.setLocation(e.getPoint());
            SwingUtilities.convertPointToScreen(lastClickPoint, e.getComponent());
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        titlePanel = makeTitlePanel();

        downloadMetaDataCheckBox = new javax.swing.JCheckBox();

        playGroup = new javax.swing.ButtonGroup();
        bandwidthGroup = new javax.swing.ButtonGroup();
        playPanel = new javax.swing.JPanel();
        playEntireRadio = new javax.swing.JRadioButton();
        playTimeoutRadio = new javax.swing.JRadioButton();
        timeoutField = new javax.swing.JTextField(50);
        timeoutLabel = new javax.swing.JLabel();
        bandwidthPanel = new javax.swing.JPanel();
        bandwidthAutoRadio = new javax.swing.JRadioButton();
        bandwidthManualRadio = new javax.swing.JRadioButton();
        networkCombo = new javax.swing.JComboBox<>(networkNames);
        networkCombo.setMinimumSize(new java.awt.Dimension(50, 30));
        bandwidthAdvancedRadio = new javax.swing.JRadioButton();
        bandwidthField = new javax.swing.JTextField(50);
        manualBandwidthLabel = new javax.swing.JLabel();
        subtitlesCheckBox = new javax.swing.JCheckBox();
        alternateVideoCheckBox = new javax.swing.JCheckBox();
        languageAudioLabel = new javax.swing.JLabel();
        languageAudioLabel.setText(MessageUtils.getMessage(strings[56]));
        subtitlesLabel = new javax.swing.JLabel();
        subtitlesLabel.setText(MessageUtils.getMessage(strings[23]));
        alternateVideoLabel = new javax.swing.JLabel();
        alternateVideoLabel.setText(MessageUtils.getMessage(strings[16]));
        languageAudioField = new javax.swing.JTextField();
        languageAudioField.setToolTipText(MessageUtils.getMessage(strings[138]));
        languageSubtitlesField = new javax.swing.JTextField();
        languageSubtitlesField.setToolTipText(MessageUtils.getMessage(strings[27]));
        alternateVideoField = new javax.swing.JTextField();
        alternateVideoField.setToolTipText(MessageUtils.getMessage(strings[10]));
        startOffsetLabel = new javax.swing.JLabel();
        startOffsetLabel.setText(MessageUtils.getMessage(strings[59]));
        startOffsetField = new javax.swing.JTextField();
        startOffsetField.setToolTipText(MessageUtils.getMessage(strings[20]));
        startOffsetUnitLabel = new javax.swing.JLabel();
        startOffsetUnitLabel.setText(MessageUtils.getMessage(strings[123]));
        resumeVideoCheckBox = new javax.swing.JCheckBox();
        resumeVideoCheckBox.setText(MessageUtils.getMessage(strings[39]));
        resumeVideoCheckBox.setToolTipText(MessageUtils.getMessage(strings[95]));

        closeToLiveEdgeCheckBox = new javax.swing.JCheckBox();
        closeToLiveEdgeCheckBox.setText(MessageUtils.getMessage(strings[15]));
        closeToLiveEdgeCheckBox.setToolTipText(MessageUtils.getMessage(strings[9]));

        connectionPanel = new javax.swing.JPanel();
        ipSpoofingLabel = new javax.swing.JLabel();
        connectTimeoutLabel = new javax.swing.JLabel();
        readTimeoutLabel = new javax.swing.JLabel();
        spareLabel = new javax.swing.JLabel();
        filterCodecLabel = new javax.swing.JLabel();
        filterCodecLabel.setText(MessageUtils.getMessage(strings[38]));
        filterCodecField = new javax.swing.JTextField();
        filterCodecField.setToolTipText(MessageUtils.getMessage(strings[120]));
        
        dashLiveOffsetLabel = new javax.swing.JLabel();
        dashLiveOffsetLabel.setText(MessageUtils.getMessage(strings[48]));
        dashLiveOffsetField = new javax.swing.JTextField();
        dashLiveOffsetField.setToolTipText(MessageUtils.getMessage(strings[96]));
        ipSpoofingField = new javax.swing.JTextField(100);
        connectTimeoutField = new javax.swing.JTextField(50);
        readTimeoutField = new javax.swing.JTextField(50);
        connectTimeoutUnitLabel = new javax.swing.JLabel();
        readTimeoutUnitLabel = new javax.swing.JLabel();

        frequencyPanel = new javax.swing.JPanel();
        frequencyLabel = new javax.swing.JLabel();
        frequencyField = new javax.swing.JTextField(50);
        frequencyField.setToolTipText(MessageUtils.getMessage(strings[115]));
        frequencyUnitLabel = new javax.swing.JLabel();

        urlPanel = new javax.swing.JPanel();

        // main label for url
        urlLabel = new javax.swing.JLabel();

        // add streamType dropdown
        streamTypeLabel = new javax.swing.JLabel();

        urlField = new javax.swing.JTextField(50);
        showVideosButton = new javax.swing.JButton();
        urlPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(MessageUtils.getMessage(strings[33])));

        urlLabel.setText(MessageUtils.getMessage(strings[0]));
        
        streamIdsLabel = new javax.swing.JLabel();
        streamIdsLabel.setText(MessageUtils.getMessage(strings[104]));
        streamIdsField = new javax.swing.JTextField(50);
        containsAdsCheckBox = new javax.swing.JCheckBox();
        containsAdsCheckBox.setText(MessageUtils.getMessage(strings[141]));
        containsAdsCheckBox.setToolTipText(MessageUtils.getMessage(strings[77]));
        cachingPanel = new javax.swing.JPanel();
        percentageField = new javax.swing.JTextField(1);
        percentageField.setText("");
        percentageField.setToolTipText(MessageUtils.getMessage(strings[127]));
        timeToLiveField = new javax.swing.JTextField(1);
        timeToLiveField.setText("");
        timeToLiveField.setToolTipText(MessageUtils.getMessage(strings[124]));
        percentageLabel = new javax.swing.JLabel();
        percentageLabel.setText(MessageUtils.getMessage(strings[17]));
        timeToLiveLabel = new javax.swing.JLabel();
        timeToLiveLabel.setText(MessageUtils.getMessage(strings[37]));
        httpCodesLabel = new javax.swing.JLabel();
        httpCodesLabel.setText(MessageUtils.getMessage(strings[90]));
        httpCodesField = new javax.swing.JTextField(2);
        httpCodesField.setText("");
        httpCodesField.setToolTipText(MessageUtils.getMessage(strings[131]));
        enableCachingCheckBox = new JCheckBox();
        enableCachingCheckBox.setText(MessageUtils.getMessage(strings[72]));
        enableCachingCheckBox.setToolTipText(MessageUtils.getMessage(strings[64]));

        enableCachingCheckBox.setSelected(false);
        enableCachingCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent arg0) {
                toggleEnableCachingSimulator(enableCachingCheckBox.isSelected());
            }
        });

        urlField.setText("");
        urlField.setToolTipText(MessageUtils.getMessage(strings[11]));
        streamIdsField.setText("");
        streamIdsField.setToolTipText(MessageUtils.getMessage(strings[108]));

        streamTypeLabel.setText(MessageUtils.getMessage(strings[25]));

        showVideosButton.setText(MessageUtils.getMessage(strings[78]));
        showVideosButton.setToolTipText(MessageUtils.getMessage(strings[28]));

        bandwidthField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
                networkCombo.setSelectedIndex(0);
            }
        });

        showVideosButton.addMouseListener(new MousePressTracker());
        showVideosButton.addActionListener(new ActionListener() {

            private static final String[] messages;

            // Decodes the message table of this listener
            static {
                String[] decoded = new String[10];
                int count = 0;
                String encoded = "";
                int length = encoded.length();
                char chunkLength = '&';
                int index = -1;
                decoding:
                while (true) {
                    int key = 81;
                    index++;
                    String chunk = encoded.substring(index, Math.min(index + chunkLength, encoded.length()));
                    int pass = -1;
                    while (true) {
                        String value = decrypt(key, toChars(chunk));
                        if (pass == 0) {
                            decoded[count++] = value;
                            if ((index += chunkLength) < length) {
                                chunkLength = encoded.charAt(index);
                            } else {
                                break decoding;
                            }
                        } else {
                            decoded[count++] = value;
                            if ((index += chunkLength) < length) {
                                chunkLength = encoded.charAt(index);
                                continue decoding;
                            }
                            encoded = "";
                            length = encoded.length();
                            chunkLength = '\u0086';
                            index = -1;
                        }
                        key = 116;
                        index++;
                        chunk = encoded.substring(index, Math.min(index + chunkLength, encoded.length()));
                        pass = 0;
                    }
                }
                messages = decoded;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    List<Video> videosData = getVideos();
                    if (videosData.isEmpty()) {
                        GuiPackage.showErrorMessage(messages[4] + urlField.getText() + messages[8],
                                MessageUtils.getMessage(messages[7]));
                        log.error(messages[5] + urlField.getText() + messages[0]);
                        return;
                    }
                    Video[] videos = videosData.toArray(new Video[videosData.size()]);
                    VideoDetailDialog editDialog = createVideoDetailsDialog(
                            HLSSamplerGUI.this, videos);
                    if (!centerDialog) {
                        lastClickPoint.translate(-250, 20);
                        editDialog.setLocation(lastClickPoint);
                    }
                    editDialog.setVisible(true);
                } catch (Exception ex) {
                    GuiPackage.showErrorMessage(messages[1] + urlField.getText() + messages[6]
                            + ex.getMessage(), MessageUtils.getMessage(messages[2]));
                    log.error(messages[9] + urlField.getText() + messages[3] + ex.getMessage(),
                            ex);
                }
            }

            private static char[] toChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length == 1) {
                    chars[0] ^= 0x76;
                }
                return chars;
            }

            private static String decrypt(int key, char[] chars) {
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 17;
                            break;
                        case 1:
                            mask = 105;
                            break;
                        case 2:
                            mask = 61;
                            break;
                        case 3:
                            mask = 92;
                            break;
                        case 4:
                            mask = 1;
                            break;
                        case 5:
                            mask = 126;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                return new String(chars).intern();
            }
        });

        javax.swing.GroupLayout urlPanelLayout = new javax.swing.GroupLayout(urlPanel);
        urlPanel.setLayout(urlPanelLayout);

        JLabel hintLabel = new JLabel(strings[40]);

        urlPanelLayout.setHorizontalGroup(
                urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(urlPanelLayout.createSequentialGroup().addContainerGap()
                                .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)

                                        .addGroup(urlPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(urlLabel)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(urlField, javax.swing.GroupLayout.DEFAULT_SIZE, 500,
                                                                Short.MAX_VALUE)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(showVideosButton)
                                                        .addContainerGap()
                                        )

                                        .addGroup(urlPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(streamTypeLabel)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(streamTypeCombo)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(hintLabel)
                                                        .addContainerGap()
                                        )

                                        .addGroup(urlPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(streamIdsLabel)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(streamIdsField)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(hintLabel)
                                                        .addContainerGap()
                                        )

                                )
                                .addContainerGap(147, Short.MAX_VALUE)
                        )
        );
        urlPanelLayout.setVerticalGroup(
                urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(urlPanelLayout.createSequentialGroup()
                                        .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(urlLabel)
                                                .addComponent(urlField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(showVideosButton))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)

                                        .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(streamTypeLabel)
                                                .addComponent(streamTypeCombo, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(hintLabel)
                                        )

                                        .addGroup(urlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(streamIdsLabel)
                                                .addComponent(streamIdsField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(hintLabel)
                                        )

                                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
        );



        playPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(MessageUtils.getMessage(strings[57])));

        playGroup.add(playEntireRadio);
        playEntireRadio.setSelected(true);
        playEntireRadio.setText(MessageUtils.getMessage(strings[63]));
        playEntireRadio.setToolTipText(MessageUtils.getMessage(strings[3]));
        playEntireRadio.setActionCommand("");
        playEntireRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switchToPlayEntire();
            }
        });

        playGroup.add(playTimeoutRadio);
        playTimeoutRadio.setText(MessageUtils.getMessage(strings[98]));
        playTimeoutRadio.setToolTipText(MessageUtils.getMessage(strings[99]));
        playTimeoutRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switchToPlayTimeout();
            }
        });

        timeoutField.setText("");
        timeoutLabel.setText(MessageUtils.getMessage(strings[51]));

        subtitlesCheckBox.setToolTipText(MessageUtils.getMessage(strings[22]));
        alternateVideoCheckBox.setToolTipText(MessageUtils.getMessage(strings[36]));
        subtitlesCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent arg0) {
                togglePlaySubtitles(subtitlesCheckBox.isSelected());
            }
        });

        subtitlesLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                togglePlaySubtitles(!subtitlesCheckBox.isSelected());
            }
        });

        alternateVideoCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent arg0) {
                togglePlayAlternateVideo(alternateVideoCheckBox.isSelected());
            }
        });

        alternateVideoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                togglePlayAlternateVideo(!alternateVideoCheckBox.isSelected());
            }
        });

        downloadMetaDataCheckBox.setText(MessageUtils.getMessage(strings[97]));
        downloadMetaDataCheckBox.setSelected(false);
        downloadMetaDataCheckBox.setToolTipText(MessageUtils.getMessage(strings[126]));

        javax.swing.GroupLayout playPanelLayout = new javax.swing.GroupLayout(playPanel);
        playPanel.setLayout(playPanelLayout);
        playPanelLayout.setHorizontalGroup(
                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(playPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(playEntireRadio)
                                                .addGroup(playPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(playTimeoutRadio)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(timeoutField, javax.swing.GroupLayout.DEFAULT_SIZE, 100,
                                                                Short.MAX_VALUE)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(timeoutLabel)
                                                        .addContainerGap()
                                                ).addGroup(playPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(startOffsetLabel)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(startOffsetField, javax.swing.GroupLayout.DEFAULT_SIZE, 100,
                                                                Short.MAX_VALUE)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(startOffsetUnitLabel).addContainerGap())
                                                .addComponent(
                                                        resumeVideoCheckBox)
                                                .addComponent(
                                                        downloadMetaDataCheckBox)
                                                .addComponent(
                                                        closeToLiveEdgeCheckBox)
                                        )
                                        .addContainerGap(50, 150)
                                        .addGroup(
                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(playPanelLayout.createSequentialGroup()
                                                                        .addGroup(
                                                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(
                                                                                                subtitlesCheckBox
                                                                                        )
                                                                                        .addComponent(
                                                                                                alternateVideoCheckBox
                                                                                        )
                                                                        )
                                                                        .addContainerGap()
                                                                        .addGroup(
                                                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(
                                                                                                languageAudioLabel
                                                                                        )
                                                                                        .addComponent(
                                                                                                subtitlesLabel
                                                                                        )
                                                                                        .addComponent(
                                                                                                alternateVideoLabel
                                                                                        )
                                                                                        .addComponent(filterCodecLabel)
                                                                                        .addComponent(dashLiveOffsetLabel)          
                                                                        )
                                                                        .addPreferredGap(
                                                                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED
                                                                        )
                                                                        .addGroup(
                                                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(
                                                                                                languageAudioField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                100,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        .addComponent(
                                                                                                languageSubtitlesField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                100,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        .addComponent(
                                                                                                alternateVideoField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                100,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        .addComponent(
                                                                                                filterCodecField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                100,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        .addComponent(
                                                                                                dashLiveOffsetField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                100,
                                                                                                Short.MAX_VALUE
                                                                                          ) 
                                                                        )
                                                        )
                                        )
                                        .addContainerGap(25, 100)
                                        .addGroup(
                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                containsAdsCheckBox
                                                        )
                                        )
                                        .addContainerGap(150, Short.MAX_VALUE)
                        )
        );
        playPanelLayout.setVerticalGroup(
                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(playPanelLayout.createSequentialGroup()
                                        .addComponent(playEntireRadio)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(playTimeoutRadio)
                                                .addComponent(timeoutField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(timeoutLabel))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(startOffsetLabel)
                                                .addComponent(startOffsetField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(startOffsetUnitLabel))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                resumeVideoCheckBox
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                downloadMetaDataCheckBox
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                closeToLiveEdgeCheckBox
                                        )
                        )
                        .addGroup(
                                playPanelLayout.createSequentialGroup()
                                        .addGroup(
                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                languageAudioLabel
                                                        )
                                                        .addComponent(
                                                                languageAudioField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                        )
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                        )
                                        .addGroup(
                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                                                        .addComponent(
                                                                subtitlesCheckBox
                                                        )
                                                        .addComponent(
                                                                subtitlesLabel
                                                        )
                                                        .addComponent(
                                                                languageSubtitlesField,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                        )
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                        )
                                        .addGroup(
                                                playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                                                        .addComponent(
                                                                alternateVideoCheckBox
                                                        )
                                                        .addComponent(
                                                                alternateVideoLabel
                                                        )
                                                        .addComponent(
                                                                alternateVideoField,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addGroup(playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                    .addComponent(filterCodecLabel)
                                                    .addComponent(filterCodecField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                            javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            )
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addGroup(playPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                    .addComponent(dashLiveOffsetLabel)
                                                    .addComponent(dashLiveOffsetField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                                            javax.swing.GroupLayout.PREFERRED_SIZE)
                                            )
                        )
                        .addGroup(
                                playPanelLayout.createSequentialGroup()
                                        .addComponent(
                                                containsAdsCheckBox
                                        )
                        )

        );

        //<editor-fold defaultstate="collapsed" desc="Bandwidth Panel">
        bandwidthPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(MessageUtils.getMessage(strings[54])));
        bandwidthPanel.setFont(bandwidthPanel.getFont());

        bandwidthGroup.add(bandwidthAutoRadio);
        bandwidthAutoRadio.setSelected(true);
        bandwidthAutoRadio.setText(MessageUtils.getMessage(strings[89]));
        bandwidthAutoRadio.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        bandwidthAutoRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switchToBandwidthAuto();
                removeBandwidthAdvanced();
            }
        });

        bandwidthGroup.add(bandwidthManualRadio);
        bandwidthManualRadio.setText(MessageUtils.getMessage(strings[139]));
        bandwidthManualRadio.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        bandwidthManualRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switchToBandwidthManual();
                removeBandwidthAdvanced();
            }
        });

        networkCombo.setToolTipText("");
        networkCombo.addActionListener(new ActionListener() {
            private static final String unmappedNetworkName = decrypt(58, toChars(""));

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!unmappedNetworkName.equals(networkCombo.getSelectedItem())) {
                    bandwidthField.setText(networkBandwidths.get(networkCombo.getSelectedItem()));
                }
                switchToBandwidthManual();
            }

            private static char[] toChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length == 1) {
                    chars[0] ^= 0x37;
                }
                return chars;
            }

            private static String decrypt(int key, char[] chars) {
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 51;
                            break;
                        case 1:
                            mask = 14;
                            break;
                        case 2:
                            mask = 108;
                            break;
                        case 3:
                            mask = 117;
                            break;
                        case 4:
                            mask = 113;
                            break;
                        case 5:
                            mask = 112;
                            break;
                        default:
                            mask = 55;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                return new String(chars).intern();
            }
        });

        bandwidthField.setText("");
        manualBandwidthLabel.setText(MessageUtils.getMessage(strings[68]));

        bandwidthGroup.add(bandwidthAdvancedRadio);
        bandwidthAdvancedRadio.setText(MessageUtils.getMessage(strings[116]));
        bandwidthAdvancedRadio.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        bandwidthAdvancedRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addBandwidthAdvanced();
            }
        });

        javax.swing.GroupLayout bandwidthPanelLayout = new javax.swing.GroupLayout(bandwidthPanel);
        bandwidthPanel.setLayout(bandwidthPanelLayout);
        bandwidthPanelLayout.setHorizontalGroup(
                bandwidthPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                bandwidthPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                bandwidthPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                bandwidthAutoRadio
                                                        )
                                                        .addGroup(
                                                                bandwidthPanelLayout.createSequentialGroup()
                                                                        .addContainerGap()
                                                                        .addComponent(
                                                                                bandwidthManualRadio
                                                                        )
                                                                        .addPreferredGap(
                                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                                                        )
                                                                        .addComponent(
                                                                                networkCombo, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                120,
                                                                                Short.MAX_VALUE
                                                                        )
                                                                        .addPreferredGap(
                                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                                                        )
                                                                        .addComponent(
                                                                                bandwidthField,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                100,
                                                                                Short.MAX_VALUE
                                                                        )
                                                                        .addPreferredGap(
                                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                                                        )
                                                                        .addComponent(
                                                                                manualBandwidthLabel
                                                                        )
                                                                        .addContainerGap()
                                                        )
                                                        .addComponent(
                                                                bandwidthAdvancedRadio
                                                        ))
                        ));

        bandwidthPanelLayout.setVerticalGroup(
                bandwidthPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                bandwidthPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(
                                                bandwidthAutoRadio
                                        )
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                        )
                                        .addGroup(
                                                bandwidthPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                bandwidthPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(
                                                                                networkCombo, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                                        )
                                                                        .addComponent(
                                                                                bandwidthField,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                                        )
                                                                        .addComponent(
                                                                                manualBandwidthLabel
                                                                        ))
                                                        .addComponent(
                                                                bandwidthManualRadio
                                                        )
                                        )
                                        .addComponent(
                                                bandwidthAdvancedRadio
                                        ))

        );
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Connection Panel">
        connectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(MessageUtils.getMessage(strings[12])));

        spareLabel.setText(MessageUtils.getMessage(strings[130]));
        ipSpoofingLabel.setText(MessageUtils.getMessage(strings[13]));
        connectTimeoutLabel.setText(MessageUtils.getMessage(strings[101]));
        readTimeoutLabel.setText(MessageUtils.getMessage(strings[69]));
        connectTimeoutUnitLabel.setText(MessageUtils.getMessage(strings[61]));
        readTimeoutUnitLabel.setText(MessageUtils.getMessage(strings[122]));

        ipSpoofingField.setText("");
        ipSpoofingField.setToolTipText(MessageUtils.getMessage(strings[119]));
        connectTimeoutField.setText("");
        connectTimeoutField.setToolTipText(MessageUtils.getMessage(strings[2]));
        readTimeoutField.setText("");
        readTimeoutField.setToolTipText(MessageUtils.getMessage(strings[49]));

        httpVersionLabel = new JLabel();
        httpVersionLabel.setText(MessageUtils.getMessage(strings[24]));
        httpVersionCombo = new JComboBox<>(new String[]{strings[18], strings[58], strings[111]});

        javax.swing.GroupLayout connectionPanelLayout = new javax.swing.GroupLayout(connectionPanel);
        connectionPanel.setLayout(connectionPanelLayout);

        JLabel ipSpoofingUnitLabel = new JLabel(strings[1]);

        connectionPanelLayout.setHorizontalGroup(
                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                connectionPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                connectionPanelLayout.createSequentialGroup()
                                                                        .addGroup(
                                                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)                            
                                                                                        .addComponent(ipSpoofingLabel)
                                                                                        .addComponent(connectTimeoutLabel)
                                                                                        .addComponent(readTimeoutLabel)
                                                                                        .addComponent(httpVersionLabel))
                                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                        .addGroup(
                                                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                                                        .addComponent(
                                                                                                ipSpoofingField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                150,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        .addComponent(
                                                                                                readTimeoutField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                75,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        .addComponent(
                                                                                                connectTimeoutField,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                75,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        .addComponent(
                                                                                                httpVersionCombo,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                75,
                                                                                                Short.MAX_VALUE
                                                                                        )
                                                                                        )
                                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                        .addGroup(
                                                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(
                                                                                                ipSpoofingUnitLabel
                                                                                        )
                                                                                        .addComponent(
                                                                                                connectTimeoutUnitLabel
                                                                                        )
                                                                                        .addComponent(
                                                                                                readTimeoutUnitLabel
                                                                                        )
                                                                        )
                                                        )
                                        )
                                        .addContainerGap(147, Short.MAX_VALUE)
                        )
        );

        connectionPanelLayout.setVerticalGroup(
                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                connectionPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                ipSpoofingLabel
                                                        )
                                                        .addComponent(
                                                                ipSpoofingField,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                                        .addComponent(
                                                                ipSpoofingUnitLabel
                                                        )
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                connectTimeoutLabel
                                                        )
                                                        .addComponent(
                                                                connectTimeoutField,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                                        .addComponent(
                                                                connectTimeoutUnitLabel
                                                        )
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                readTimeoutLabel
                                                        )
                                                        .addComponent(
                                                                readTimeoutField,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                                        .addComponent(
                                                                readTimeoutUnitLabel
                                                        )
                                        )
                                        .addGroup(
                                                connectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                httpVersionLabel
                                                        )
                                                        .addComponent(
                                                                httpVersionCombo,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                        )
                                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
        );
        //</editor-fold>

        frequencyPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(MessageUtils.getMessage(strings[74])));

        frequencyLabel.setText(MessageUtils.getMessage(strings[66]));

        frequencyUnitLabel.setText(MessageUtils.getMessage(strings[51]));

        javax.swing.GroupLayout frequencyPanelLayout = new javax.swing.GroupLayout(frequencyPanel);
        frequencyPanel.setLayout(frequencyPanelLayout);

        frequencyPanelLayout.setHorizontalGroup(
                frequencyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                frequencyPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                frequencyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                frequencyPanelLayout.createSequentialGroup()
                                                                        .addContainerGap()
                                                                        .addComponent(
                                                                                frequencyLabel
                                                                        )
                                                                        .addPreferredGap(
                                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                                                        )                                                        
                                                                        .addComponent(
                                                                                frequencyField,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                150,
                                                                                150
                                                                        )
                                                                        .addPreferredGap(
                                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED
                                                                        )
                                                                        .addComponent(
                                                                                frequencyUnitLabel
                                                                        )
                                                                        .addContainerGap()
                                                        )
                                        )
                                        .addContainerGap(147, Short.MAX_VALUE)                            
                        )
        );
        frequencyPanelLayout.setVerticalGroup(
                frequencyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                frequencyPanelLayout.createSequentialGroup()
                                        .addGroup(
                                                frequencyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                frequencyLabel
                                                        )
                                                        .addComponent(
                                                                frequencyField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                                        .addComponent(
                                                                frequencyUnitLabel
                                                        )
                                        )
                                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
        );

        // caching simulator panel
        cachingPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(MessageUtils.getMessage(strings[80])));

        javax.swing.GroupLayout cachingPanelLayout = new javax.swing.GroupLayout(cachingPanel);
        cachingPanel.setLayout(cachingPanelLayout);

        cachingPanelLayout.setHorizontalGroup(
                cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(cachingPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addGroup(cachingPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(enableCachingCheckBox, javax.swing.GroupLayout.DEFAULT_SIZE, 50,
                                                                50)
                                                        .addContainerGap()))
                                        .addContainerGap(50, 100)
                                        .addGroup(cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addGroup(cachingPanelLayout.createSequentialGroup()
                                                        .addComponent(httpCodesLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 560, 560))
                                                .addGroup(cachingPanelLayout.createSequentialGroup()
                                                        .addComponent(httpCodesField, javax.swing.GroupLayout.DEFAULT_SIZE, 560, 560))
                                                .addGroup(cachingPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(percentageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 210, 210)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addContainerGap(50, 50)
                                                        .addComponent(timeToLiveLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 300, 300)
                                                        .addContainerGap())
                                                .addGroup(cachingPanelLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(percentageField, javax.swing.GroupLayout.DEFAULT_SIZE, 210, 210)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addContainerGap(50, 50)
                                                        .addComponent(timeToLiveField, javax.swing.GroupLayout.DEFAULT_SIZE, 300, 300)
                                                        .addContainerGap())
                                        )
                                        .addContainerGap(50, 100)
                        )

        );
        cachingPanelLayout.setVerticalGroup(
                cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(cachingPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(enableCachingCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(cachingPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(httpCodesLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGroup(cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(httpCodesField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGroup(cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(percentageLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(timeToLiveLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGroup(cachingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(percentageField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(timeToLiveField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        httpPanel = new JPanel();
        lowLatencyLabel = new JLabel();
        speedAdjusterLabel = new JLabel();
        speedAdjusterLabel.setText(MessageUtils.getMessage(strings[41]));
        speedAdjusterCombo = new JComboBox<>(new String[]{strings[82], strings[107], strings[34], strings[142]});

        lowLatencyLabel.setText(MessageUtils.getMessage(strings[21]));
    
        partialSegmentsCheckBox = new JCheckBox();
        partialSegmentsCheckBox.setText(MessageUtils.getMessage(strings[125]));
        deltaReloadCheckBox = new JCheckBox();
        deltaReloadCheckBox.setText(MessageUtils.getMessage(strings[62]));
        blockReloadCheckBox = new JCheckBox();
        blockReloadCheckBox.setText(MessageUtils.getMessage(strings[70]));
        preloadHintCheckBox = new JCheckBox();
        preloadHintCheckBox.setText(MessageUtils.getMessage(strings[60]));
        preloadHintCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent arg0) {
                if (preloadHintCheckBox.isSelected()) {
                    if(!partialSegmentsCheckBox.isSelected())
                        partialSegmentsCheckBox.setSelected(true);
                }
            }
        });

        httpPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(MessageUtils.getMessage(strings[136])));

        javax.swing.GroupLayout httpPanelLayout = new javax.swing.GroupLayout(httpPanel);
        httpPanel.setLayout(httpPanelLayout);

        httpPanelLayout.setHorizontalGroup(
                httpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(httpPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(httpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(httpPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(speedAdjusterLabel)
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(speedAdjusterCombo, javax.swing.GroupLayout.DEFAULT_SIZE, 150,
                                                150)
                                        .addContainerGap()
                                    )
                            )
                            .addContainerGap(50,150)
                            .addGroup(httpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(httpPanelLayout.createSequentialGroup()
                                            .addContainerGap()
                                            .addComponent(lowLatencyLabel)
                                            .addContainerGap()
                                    )
                                    .addGroup(httpPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(partialSegmentsCheckBox, javax.swing.GroupLayout.DEFAULT_SIZE, 150, 150)
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(deltaReloadCheckBox, javax.swing.GroupLayout.DEFAULT_SIZE, 150, 150)
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(blockReloadCheckBox, javax.swing.GroupLayout.DEFAULT_SIZE, 150, 150)
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(preloadHintCheckBox, javax.swing.GroupLayout.DEFAULT_SIZE, 150, 150)
                                        .addContainerGap()
                                    )
                        )
                        .addContainerGap(147, Short.MAX_VALUE)
                    )
        );

        httpPanelLayout.setVerticalGroup(
                httpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(httpPanelLayout.createSequentialGroup()
                    .addContainerGap()
                        .addGroup(httpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(speedAdjusterLabel)
                                .addComponent(speedAdjusterCombo, javax.swing.GroupLayout.PREFERRED_SIZE,
                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                    javax.swing.GroupLayout.PREFERRED_SIZE)
                        )
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addGroup(httpPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(httpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(lowLatencyLabel)
                    )
                    .addGroup(httpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(partialSegmentsCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(deltaReloadCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(blockReloadCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(preloadHintCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                    )
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);

        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addComponent(
                                                                cachingPanel, javax.swing.GroupLayout.Alignment.LEADING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE
                                                        )
                                                        .addComponent(
                                                                httpPanel, javax.swing.GroupLayout.Alignment.LEADING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE
                                                        )
                                                        .addComponent(
                                                                frequencyPanel, javax.swing.GroupLayout.Alignment.LEADING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE
                                                        )
                                                        .addComponent(
                                                                playPanel, javax.swing.GroupLayout.Alignment.LEADING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE
                                                        )
                                                        .addComponent(
                                                                urlPanel, javax.swing.GroupLayout.Alignment.LEADING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE
                                                        )
                                                        .addGroup(
                                                                layout.createSequentialGroup()
                                                                        .addComponent(
                                                                                bandwidthPanel
                                                                        )
                                                                        .addComponent(
                                                                                connectionPanel
                                                                        )
                                                        )
                                                        .addComponent(
                                                                titlePanel, javax.swing.GroupLayout.Alignment.LEADING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE
                                                        )
                                        )
                                        .addContainerGap()
                        )
        );

        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(
                                                titlePanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(
                                                urlPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(
                                                playPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(
                                                layout.createParallelGroup()
                                                        .addComponent(
                                                                bandwidthPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                                        .addComponent(
                                                                connectionPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                                        )
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(
                                                frequencyPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                        )
                                        .addComponent(
                                                httpPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                        )
                                        .addComponent(
                                                cachingPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE
                                        )
                                        .addContainerGap(12, Short.MAX_VALUE)
                        )
        );
    }// </editor-fold>

    protected List<Video> getVideos() throws Exception {

        // Collect the HTTP Cookie, Cache, Header and Auth managers among the enabled children of the current node
        CookieManager cookieMgr = null;
        CacheManager cacheMgr = null;
        HeaderManager headerMgr = null;
        AuthManager authMgr = null;
        int connectTimeout = 5000;
        int readTimeout = 30000;
        
        final GuiPackage guiPackage = GuiPackage.getInstance();

        if (guiPackage != null) {
            JMeterTreeNode treeNode = guiPackage.getCurrentNode();
            Enumeration<?> e = treeNode.children();
            while (e.hasMoreElements()) {
                JMeterTreeNode node = (JMeterTreeNode) e.nextElement();
                if (node.isEnabled()) {
                    TestElement tm = node.getTestElement();
                    if (tm instanceof CookieManager) {
                        cookieMgr = (CookieManager) tm;
                    }
                    else if (tm instanceof CacheManager) {
                        cacheMgr = (CacheManager) tm;
                    }
                    else if (tm instanceof HeaderManager) {
                        headerMgr = (HeaderManager) tm;
                    }
                    else if (tm instanceof AuthManager) {
                        authMgr = (AuthManager) tm;
                    }
                }
            }
        }
        // we do not try to fetch videos if the url is empty
        if (StringUtils.isEmpty(urlField.getText())) {
            return Collections.emptyList();
        }

        String streamType = (String)streamTypeCombo.getSelectedItem();
        HLSSampler.Context contextData = new HLSSampler.Context();
        contextData.setHttpVersion((String)httpVersionCombo.getSelectedItem());
        HttpClient httpClient = HttpClientFactory.createHttpClient(contextData, false);
        HttpWebClient webClient = new HttpWebClient<>(httpClient, cookieMgr, headerMgr, cacheMgr, authMgr, connectTimeout, readTimeout);
        contextData.setLimit(-1L);
        contextData.prepare();
        NoopSampleResultNotifier notifier = new NoopSampleResultNotifier();
        return VideoStreamingUtils.fetchVideos(ProtocolParserFactory.StreamType.valueOf(streamType), contextData,
                new URL(urlField.getText()), webClient, notifier);
    }

    @Override
    public String getLabelResource() {
        return "";
    }

    public String getStaticLabel() {
        return MessageUtils.getMessage(strings[75]);
    }

    @Override
    public TestElement createTestElement() {
        HLSSampler sampler = new HLSSampler();
        setupSamplerProperties(sampler);
        return sampler;
    }

    private void setupSamplerProperties(HLSSampler sampler) {
        super.configureTestElement(sampler);
        sampler.setURL(urlField.getText());
        sampler.setMaxWaitingTime(playEntireVideo ? strings[128] : timeoutField.getText());
        sampler.setDownloadMetaData(downloadMetaDataCheckBox.isSelected());
        sampler.setLanguageAudio(languageAudioField.getText());
        sampler.setDownloadSubtitles(subtitlesCheckBox.isSelected());
        sampler.setLanguageSubtitles(languageSubtitlesField.getText());
        sampler.setPlayAlternateVideo(alternateVideoCheckBox.isSelected());
        sampler.setAlternateVideo(alternateVideoField.getText());
        if (bandwidthSetting.equals(BandwidthSetting.AUTO)) {
            sampler.setMaxBandwidth(strings[30]);
        } else if (bandwidthSetting.equals(BandwidthSetting.MANUAL)) {
            sampler.setMaxBandwidth(bandwidthField.getText());
        } else {
            sampler.setMaxBandwidth(Long.toString(-1));
        }
        sampler.setIpSpoofingHost(ipSpoofingField.getText());
        sampler.setMaxConnectTimeout(connectTimeoutField.getText());
        sampler.setMaxReadTimeout(readTimeoutField.getText());
        sampler.setStreamType(ProtocolParserFactory.StreamType.valueOf((String)streamTypeCombo.getSelectedItem()));
        sampler.setStreamIds(streamIdsField.getText());
        sampler.setVideoStreamingSampleResultFrequency(frequencyField.getText());
        sampler.setStartOffset(startOffsetField.getText());
        sampler.setResumeVideo(resumeVideoCheckBox.isSelected());
        sampler.setCloseToLiveEdge(closeToLiveEdgeCheckBox.isSelected());
        sampler.setFilterCodec(filterCodecField.getText());
        sampler.setDashLiveOffset(dashLiveOffsetField.getText());   
        sampler.setHttpVersion((String)httpVersionCombo.getSelectedItem());
        sampler.setDASHSpeedAdjuster((String)speedAdjusterCombo.getSelectedItem());
        sampler.setPartialSegments(partialSegmentsCheckBox.isSelected());
        sampler.setDeltaReload(deltaReloadCheckBox.isSelected());
        sampler.setBlockReload(blockReloadCheckBox.isSelected());
        sampler.setPreloadHint(preloadHintCheckBox.isSelected());
        sampler.setEnableCaching(enableCachingCheckBox.isSelected());
        sampler.setPercentageOfCallsToOrigin(percentageField.getText());
        sampler.setTimeToLiveInSecondsForErrorsInCache(timeToLiveField.getText());
        sampler.setListOfHttpCodesNotStoredInCache(httpCodesField.getText());
        sampler.setContainsAds(containsAdsCheckBox.isSelected());
    }

    @Override
    public void modifyTestElement(TestElement sam) {
        setupSamplerProperties((HLSSampler)sam);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
    }

    private static String getNetworkByBandwidth(String bandwidth) {
        if (StringUtils.isEmpty(bandwidth) || "".equals(bandwidth)) {
            return "";
        } else {
            for (Map.Entry<String, String> entry : networkBandwidths.entrySet()) {
                if (bandwidth.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static int getNetworkIndex(String networkName) {
        if (networkName == null) {
            return 0;
        }
        for (int i = 0; i < networkNames.length; i++) {
            if (networkName.equals(networkNames[i])) {
                return i;
            }
        }
        return 0;
    }

    // THIS METHOD IS REQUIRED to configure the GUI with the sampler value - DO NEVER FORGET ONE ELEMENT
    @Override
    public void configure(TestElement el) {
        super.configure(el);

        HLSSampler sampler = (HLSSampler) el;
        streamIdsField.setText(sampler.getStreamIds());
        streamTypeCombo.setSelectedItem(sampler.getStreamType().name());
        urlField.setText(sampler.getURL());
        downloadMetaDataCheckBox.setSelected(sampler.getDownloadMetaData());
        languageAudioField.setText(sampler.getLanguageAudio());
        languageSubtitlesField.setText(sampler.getLanguageSubtitles());
        togglePlaySubtitles(sampler.getDownloadSubtitles());
        alternateVideoField.setText(sampler.getAlternateVideo());
        togglePlayAlternateVideo(sampler.getPlayAlternateVideo());

        String playTimeout = sampler.getMaxWaitingTime();
        filterCodecField.setText(sampler.getFilterCodec());
        dashLiveOffsetField.setText(sampler.getDashAndSmoothLiveOffsetAsString());
        if (StringUtils.equals(strings[26], playTimeout)) {
            switchToPlayEntire();
        } else {
            switchToPlayTimeout();
            timeoutField.setText(playTimeout);
        }

        String maxBandwidth = sampler.getMaxBandwidth();
        if (StringUtils.equals(strings[35], maxBandwidth)) {
            switchToBandwidthAuto();
        } else if (Long.toString(-1).equals(maxBandwidth)) {
            GuiPackage guiPackage = GuiPackage.getInstance();
            // an element being added to the tree (a plan loaded, a paste) gets its children after this
            if (guiPackage != null && guiPackage.getTreeModel().getNodeOf(el) != null && !hasBandwidthParameters()) {
                switchToBandwidthAuto();
            } else {
                switchToBandwidthAdvanced();
            }
        } else {
            String networkName = getNetworkByBandwidth(maxBandwidth);

            networkCombo.setSelectedIndex(getNetworkIndex(networkName));
            bandwidthField.setText(sampler.getMaxBandwidth());
            switchToBandwidthManual();
        }

        ipSpoofingField.setText(sampler.getIpSpoofingHost());
        connectTimeoutField.setText(sampler.getMaxConnectTimeout());
        readTimeoutField.setText(sampler.getMaxReadTimeout());
        frequencyField.setText(sampler.getVideoStreamingSampleResultFrequency());
        startOffsetField.setText(sampler.getStartOffset());
        resumeVideoCheckBox.setSelected(sampler.resumeVideo());
        closeToLiveEdgeCheckBox.setSelected(sampler.closeToLiveEdge());
        httpVersionCombo.setSelectedItem(sampler.getHttpVersion());
        speedAdjusterCombo.setSelectedItem(sampler.getDASHSpeedAdjuster());
        partialSegmentsCheckBox.setSelected(sampler.getPartialSegments());
        deltaReloadCheckBox.setSelected(sampler.getDeltaReload());
        blockReloadCheckBox.setSelected(sampler.getBlockReload());
        preloadHintCheckBox.setSelected(sampler.getPreloadHint());
        enableCachingCheckBox.setSelected(sampler.getEnableCaching());
        percentageField.setText(sampler.getPercentageOfCallsToOrigin());
        timeToLiveField.setText(sampler.getTimeToLiveInSecondsForErrorsInCache());
        httpCodesField.setText(sampler.getListOfHttpCodesNotStoredInCache());
        containsAdsCheckBox.setSelected( sampler.getContainsAds());
    }

    @Override
    public void clearGui() {
        super.clearGui();

        // Reset all elements to their default value
        bandwidthField.setText("");
        timeoutField.setText("");
        urlField.setText("");
        ipSpoofingField.setText("");
        connectTimeoutField.setText("");
        readTimeoutField.setText("");
        networkCombo.setSelectedIndex(0);
        streamTypeCombo.setSelectedIndex(0);
        downloadMetaDataCheckBox.setSelected(false);
        resumeVideoCheckBox.setSelected(false);
        languageAudioField.setText("");
        languageSubtitlesField.setText("");
        alternateVideoField.setText("");
        frequencyField.setText(String.valueOf(60));
        startOffsetField.setText(String.valueOf(0));
        filterCodecField.setText("");
        dashLiveOffsetField.setText("");
        closeToLiveEdgeCheckBox.setSelected(false);
        switchToBandwidthAuto();
        switchToPlayEntire();
        togglePlaySubtitles(false);
        togglePlayAlternateVideo(false);
        httpVersionCombo.setSelectedIndex(2);
        speedAdjusterCombo.setSelectedIndex(0);
        partialSegmentsCheckBox.setSelected(false);
        deltaReloadCheckBox.setSelected(false);
        blockReloadCheckBox.setSelected(false);
        preloadHintCheckBox.setSelected(false);
        percentageField.setText("");
        timeToLiveField.setText("");
        httpCodesField.setText("");
        enableCachingCheckBox.setSelected(false);
        percentageField.setFocusable(false);
        percentageField.setEditable(false);
        percentageField.setEnabled(false);
        containsAdsCheckBox.setSelected(false);
    }

    @Override
    protected Component createTitleLabel() {
        return GUIUtils.createTitleLabel(getStaticLabel());
    }

    //<editor-fold defaultstate="collapsed" desc="Bandwidth Panel">
    private void switchToBandwidthAuto() {
        if (!bandwidthAutoRadio.isSelected()) bandwidthAutoRadio.setSelected(true);
        bandwidthField.setFocusable(false);
        bandwidthField.setEditable(false);
        bandwidthField.setEnabled(false);
        bandwidthSetting = BandwidthSetting.AUTO;
    }

    private void switchToBandwidthManual() {
        if (!bandwidthManualRadio.isSelected()) bandwidthManualRadio.setSelected(true);
        bandwidthSetting = BandwidthSetting.MANUAL;
        bandwidthField.setFocusable(true);
        bandwidthField.setEditable(true);
        bandwidthField.setEnabled(true);
    }

    private void removeBandwidthAdvanced() {
        GuiPackage guiPackage = GuiPackage.getInstance();
        if (guiPackage != null) {
            JMeterTreeNode node = guiPackage.getCurrentNode();
            if (!node.isLeaf()) {
                node = guiPackage.getCurrentNode();
                for (int index = 0; index < node.getChildCount(); index++) {
                    TestElement element = ((JMeterTreeNode) node.getChildAt(index)).getTestElement();
                    if (element instanceof BandwithParameters) {
                        node.remove(index);
                        break;
                    }
                }
                guiPackage.getTreeModel().reload(node);
            }
        }
    }

    private boolean hasBandwidthParameters() {
        boolean hasBandwidthParameters = false;
        GuiPackage guiPackage = GuiPackage.getInstance();
        if (guiPackage != null) {
            JMeterTreeNode node = guiPackage.getCurrentNode();
            for (int index = 0; index < node.getChildCount(); index++) {
                TestElement element = ((JMeterTreeNode) node.getChildAt(index)).getTestElement();
                if (element instanceof BandwithParameters) {
                    hasBandwidthParameters = true;
                    break;
                }
            }
        }
        return hasBandwidthParameters;
    }

    protected void addBandwidthAdvanced() {
        GuiPackage guiPackage = GuiPackage.getInstance();
        if (guiPackage != null && !hasBandwidthParameters()) {
            try {
                BandwithParameters bandwithParameters = new BandwithParameters();
                bandwithParameters.setProperty(TestElement.GUI_CLASS, SimpleConfigGui.class.getName());
                bandwithParameters.setProperty(TestElement.TEST_CLASS, BandwithParameters.class.getName());
                bandwithParameters
                        .setName(guiPackage.getCurrentElement().getName().trim().replace(" ", "")
                                + strings[7]);
                bandwithParameters.setAvailableBandwidths(getVideos());
                JMeterTreeNode newNode = guiPackage.getTreeModel()
                        .addComponent(bandwithParameters, guiPackage.getCurrentNode());
                guiPackage.getMainFrame().getTree().setSelectionPath(new TreePath(newNode.getPath()));
            } catch (IllegalUserActionException e) {
                log.info(strings[106]);
                JMeterUtils.reportErrorToUser(strings[133]);
                switchToBandwidthAuto();
                return;
            } catch (Exception e) {
                log.info(strings[73], e);
                JMeterUtils.reportErrorToUser(strings[137]);
                switchToBandwidthAuto();
                return;
            }
        }
        switchToBandwidthAdvanced();
    }

    protected void switchToBandwidthAdvanced() {
        if (!bandwidthAdvancedRadio.isSelected()) {
            bandwidthAdvancedRadio.setSelected(true);
        }
        bandwidthSetting = BandwidthSetting.ADVANCED;
        bandwidthField.setFocusable(false);
        bandwidthField.setEditable(false);
        bandwidthField.setEnabled(false);
    }
    //</editor-fold>

    private void switchToPlayEntire() {
        if (!playEntireRadio.isSelected()) playEntireRadio.setSelected(true);
        playEntireVideo = true;
        timeoutField.setFocusable(false);
        timeoutField.setEditable(false);
        timeoutField.setEnabled(false);
    }

    private void switchToPlayTimeout() {
        if (!playTimeoutRadio.isSelected()) playTimeoutRadio.setSelected(true);
        playEntireVideo = false;
        timeoutField.setFocusable(true);
        timeoutField.setEditable(true);
        timeoutField.setEnabled(true);
    }

    private void toggleElement(JCheckBox checkBox, JTextField textField, boolean toggle) {

        if (checkBox.isSelected() != toggle)
            checkBox.setSelected(toggle);
        textField.setFocusable(toggle);
        textField.setEditable(toggle);
        textField.setEnabled(toggle);
    }

    private void togglePlaySubtitles(boolean toggle){
        toggleElement(subtitlesCheckBox, languageSubtitlesField, toggle);
    }

    private void togglePlayAlternateVideo(boolean toggle) {
        toggleElement(alternateVideoCheckBox, alternateVideoField, toggle);
    }

    private void toggleEnableCachingSimulator(boolean toggle){
        toggleElement(enableCachingCheckBox, percentageField, toggle);
        toggleElement(enableCachingCheckBox, timeToLiveField, toggle);
        toggleElement(enableCachingCheckBox, httpCodesField, toggle);
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    private static String decrypt(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 110;
                    break;
                case 4:
                    mask = 71;
                    break;
                case 5:
                    mask = 53;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    // Variables declaration - do not modify
    private javax.swing.ButtonGroup bandwidthGroup;
    private javax.swing.JPanel bandwidthPanel;
    private javax.swing.JRadioButton bandwidthAutoRadio;
    private javax.swing.JRadioButton bandwidthManualRadio;
    private javax.swing.JComboBox<String> networkCombo;
    private javax.swing.JTextField bandwidthField;
    private javax.swing.JRadioButton bandwidthAdvancedRadio;
    private javax.swing.JLabel manualBandwidthLabel;
    private javax.swing.JCheckBox downloadMetaDataCheckBox;
    private javax.swing.ButtonGroup playGroup;
    private javax.swing.JTextField timeoutField;
    private javax.swing.JRadioButton playEntireRadio;
    private javax.swing.JRadioButton playTimeoutRadio;
    private javax.swing.JCheckBox subtitlesCheckBox;
    private javax.swing.JCheckBox alternateVideoCheckBox;
    private javax.swing.JPanel playPanel;
    private javax.swing.JLabel languageAudioLabel;
    private javax.swing.JLabel subtitlesLabel;
    private javax.swing.JLabel alternateVideoLabel;
    private javax.swing.JTextField languageAudioField;
    private javax.swing.JTextField languageSubtitlesField;
    private javax.swing.JTextField alternateVideoField;
    private javax.swing.JLabel timeoutLabel;
    private javax.swing.JLabel startOffsetLabel;
    private javax.swing.JTextField startOffsetField;
    private javax.swing.JLabel startOffsetUnitLabel;
    private javax.swing.JCheckBox resumeVideoCheckBox;
    private javax.swing.JLabel filterCodecLabel;
    private javax.swing.JTextField filterCodecField;
    private javax.swing.JLabel dashLiveOffsetLabel;
    private javax.swing.JTextField dashLiveOffsetField;
    private javax.swing.JCheckBox closeToLiveEdgeCheckBox;
    private javax.swing.JCheckBox containsAdsCheckBox;
    private javax.swing.JPanel connectionPanel;
    private javax.swing.JLabel spareLabel;
    private javax.swing.JLabel ipSpoofingLabel;
    private javax.swing.JLabel connectTimeoutLabel;
    private javax.swing.JLabel readTimeoutLabel;
    private javax.swing.JLabel connectTimeoutUnitLabel;
    private javax.swing.JLabel readTimeoutUnitLabel;
    private javax.swing.JTextField ipSpoofingField;
    private javax.swing.JTextField connectTimeoutField;
    private javax.swing.JTextField readTimeoutField;
    private javax.swing.JPanel frequencyPanel;
    private javax.swing.JLabel frequencyLabel;
    private javax.swing.JTextField frequencyField;
    private javax.swing.JLabel frequencyUnitLabel;
    private javax.swing.JPanel urlPanel;
    private javax.swing.JLabel urlLabel;
    private javax.swing.JLabel streamTypeLabel;
    private javax.swing.JComboBox<String> streamTypeCombo = new javax.swing.JComboBox<>(getStreamTypes());
    private javax.swing.JLabel streamIdsLabel;
    private javax.swing.JTextField streamIdsField;
    private javax.swing.JPanel httpPanel;
    private javax.swing.JLabel httpVersionLabel;
    private javax.swing.JComboBox<String> httpVersionCombo;
    private javax.swing.JLabel speedAdjusterLabel;
    private javax.swing.JComboBox<String> speedAdjusterCombo;
    private javax.swing.JLabel lowLatencyLabel;
    private javax.swing.JCheckBox partialSegmentsCheckBox;
    private javax.swing.JCheckBox deltaReloadCheckBox;
    private javax.swing.JCheckBox blockReloadCheckBox;
    private javax.swing.JCheckBox preloadHintCheckBox;
    private javax.swing.JTextField urlField;
    private javax.swing.JButton showVideosButton;
    private javax.swing.JPanel cachingPanel;
    private javax.swing.JTextField percentageField;
    private javax.swing.JTextField timeToLiveField;
    private javax.swing.JLabel percentageLabel;
    private javax.swing.JLabel timeToLiveLabel;
    private javax.swing.JLabel httpCodesLabel;
    private javax.swing.JTextField httpCodesField;
    private javax.swing.JCheckBox enableCachingCheckBox;
    private Container titlePanel;
    // End of variables declaration

    private Point lastClickPoint = new Point();

    private static final String[] strings;

    // Decodes the string table, then sets up the remaining static state
    static {
        String[] decoded = new String[143];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\u000b';
        int index = -1;
        decoding:
        while (true) {
            int key = 61;
            index++;
            String chunk = encoded.substring(index, Math.min(index + chunkLength, encoded.length()));
            int pass = -1;
            while (true) {
                String value = decrypt(key, toChars(chunk));
                if (pass == 0) {
                    decoded[count++] = value;
                    if ((index += chunkLength) < length) {
                        chunkLength = encoded.charAt(index);
                    } else {
                        break decoding;
                    }
                } else {
                    decoded[count++] = value;
                    if ((index += chunkLength) < length) {
                        chunkLength = encoded.charAt(index);
                        continue decoding;
                    }
                    encoded = "";
                    length = encoded.length();
                    chunkLength = '\u0015';
                    index = -1;
                }
                key = 66;
                index++;
                chunk = encoded.substring(index, Math.min(index + chunkLength, encoded.length()));
                pass = 0;
            }
        }
        strings = decoded;
        log = LoggerFactory.getLogger(HLSSamplerGUI.class);
        LM.getInstance().init();
        networkBandwidths = createNetworkBandwidthMap();
        networkNames = new String[]{strings[46], strings[109], strings[55], strings[81], strings[14], strings[117], strings[19],
                strings[140], strings[44], strings[135], strings[47], strings[45], strings[83], strings[113], strings[100], strings[79], strings[31]};
    }
}
